package com.talvidor.crmv.activity

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceAtdModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceLocationDetailModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel
import com.talvidor.crmv.views.*
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.util.Date

/**
 * 排班考勤: today's shifts (atdScheduleData/sendMobileAtdScheduleInfo) with clock-in
 * (saveMobileAtdScheduleInfo) and remarks (updateAtdScheduleRemark), the last ten days' records
 * (sendAtdScheduleBeforeTenDays) and the month's schedule (sendAtdScheduleByMonth).
 */
class SchedulingAttendanceActivity : Activity() {

    private var headerView: SchedulingAttendanceHeaderView? = null
    private var contentLayout: LinearLayout? = null
    private var fillInRemarkView: SchedulingAttendanceFillInRemarkView? = null
    private var showDetailView: SchedulingAttendanceShowDetailView? = null
    private var locationHelper: LocationHelper? = null

    private var atdModel: SchedulingAttendanceAtdModel? = null
    private var geoInfo: JSONObject? = null
    private var isRecordMode = false
    // 填写说明的对象: 考勤, 班次, 是否上班
    private var remarkTarget: Triple<SchedulingAttendanceAtdModel, SchedulingAttendanceShiftsModel, Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduling_attendance)

        headerView = findViewById<View>(R.id.header_view) as? SchedulingAttendanceHeaderView
        headerView?.setTitle(LanguagesHelper.uiAttendanceTitle)
        headerView?.bindBack { onBackPressed() }
        headerView?.bindRight {
            isRecordMode = !isRecordMode
            if (isRecordMode) loadRecords() else loadAtdData()
        }
        headerView?.bindLocation { locationHelper?.startLocation() }
        headerView?.bindQuick { loadMonthScheduling() }

        contentLayout = findViewById<View>(R.id.content_layout) as? LinearLayout
        fillInRemarkView = findViewById<View>(R.id.fill_in_remark_view) as? SchedulingAttendanceFillInRemarkView
        fillInRemarkView?.bindSubmit { submitRemark(it) }
        showDetailView = findViewById<View>(R.id.show_detail_view) as? SchedulingAttendanceShowDetailView
        showDetailView?.setOnClickListener { it.visibility = View.GONE }

        locationHelper = LocationHelper(this)
        locationHelper?.isNeedReverseGeoCode = true
        locationHelper?.bindResponse { geo ->
            if (geo != null) {
                geoInfo = geo
                headerView?.setLocation(geo.parseString("location"))
            }
        }
        PermissionHelper.checkLocationPermission(this, 0)
        locationHelper?.startLocation()
        loadAtdData()
    }

    override fun onDestroy() {
        locationHelper?.stopLocation()
        super.onDestroy()
    }

    override fun onBackPressed() {
        when {
            fillInRemarkView?.visibility == View.VISIBLE -> fillInRemarkView?.visibility = View.GONE
            showDetailView?.visibility == View.VISIBLE -> showDetailView?.visibility = View.GONE
            isRecordMode -> {
                isRecordMode = false
                loadAtdData()
            }
            else -> super.onBackPressed()
        }
    }

    private fun request(url: String, params: Map<String, Any?>?, response: (JSONObject) -> Unit) {
        val loading = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, data ->
            loading.dismiss()
            if (isSuccess && data.parseBoolean("success")) response(data)
            else Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
        }
    }

    private fun loadAtdData() {
        request(UrlHelper.schedulingAttendanceAtdDataUrl, null) { result ->
            val model = SchedulingAttendanceAtdModel(result.parseJSONObject("data"))
            atdModel = model
            if (model.name.isNotEmpty()) headerView?.setTitle(model.name)
            contentLayout?.removeAllViews()
            model.shiftsList.forEach { shifts ->
                val shiftsView = SchedulingAttendanceShiftsView(this)
                shiftsView.setModel(shifts)
                shiftsView.bindClockIn { s, isOn -> clockIn(model, s, isOn) }
                shiftsView.bindFillInRemark { s, isOn -> showFillInRemark(model, s, isOn) }
                shiftsView.bindShowLocation { s, isOn -> showLocation(s, isOn) }
                contentLayout?.addView(shiftsView)
            }
        }
    }

    private fun loadRecords() {
        request(UrlHelper.schedulingAttendanceSendAtdScheduleBeforeTenDays, null) { result ->
            contentLayout?.removeAllViews()
            result.parseJSONArray("data").toJSONList().forEach {
                val recordView = SchedulingAttendanceRecordView(this)
                recordView.setModel(SchedulingAttendanceAtdModel(it))
                recordView.bindFillInRemark { atd, s, isOn -> showFillInRemark(atd, s, isOn) }
                recordView.bindShowLocation { _, s, isOn -> showLocation(s, isOn) }
                contentLayout?.addView(recordView)
            }
        }
    }

    /** 我的排班: the month's days with their shifts. */
    private fun loadMonthScheduling() {
        request(UrlHelper.schedulingAttendanceSendAtdScheduleByMonth, mapOf("month" to Date().toString("yyyy-MM"))) { result ->
            val items = result.parseJSONArray("data").toJSONList().map { day ->
                day.parseString("date") + "  " + day.parseJSONArray("timeSets").toJSONList().joinToString("  ") {
                    "${it.parseString("name")} ${it.parseString("startTime")}-${it.parseString("endTime")}"
                }.ifEmpty { day.parseString("name") }
            }
            AlertDialog.Builder(this).setTitle(LanguagesHelper.uiSchedulingAttendanceMyScheduling)
                    .setItems(items.toTypedArray(), null).setPositiveButton(LanguagesHelper.operationConfirm, null).show()
        }
    }

    private fun clockIn(model: SchedulingAttendanceAtdModel, shifts: SchedulingAttendanceShiftsModel, isShiftsOn: Boolean) {
        val geo = geoInfo
        if (geo == null) {
            locationHelper?.startLocation()
            return
        }
        model.calculateOffsetDistance(geo)
        if (!model.isInRange) {
            Global.showMessage(LanguagesHelper.uiWorkAttendanceNotAttendanceRange)
            return
        }
        val params = linkedMapOf<String, Any?>("id" to model.id, "timeSetId" to shifts.data.parseString("id"),
                "isShiftsOn" to isShiftsOn, "location" to geo.parseString("location"),
                "latitude" to geo.parseString("latitude"), "longtitude" to geo.parseString("longtitude"),
                "offsetDistance" to model.offsetDistance,
                "atdLocation" to (model.getCurrentAtdPlace(geo)?.parseString("location") ?: ""))
        request(UrlHelper.schedulingAttendanceSaveMobileAtdScheduleInfo, params) { loadAtdData() }
    }

    private fun showFillInRemark(model: SchedulingAttendanceAtdModel, shifts: SchedulingAttendanceShiftsModel, isShiftsOn: Boolean) {
        remarkTarget = Triple(model, shifts, isShiftsOn)
        fillInRemarkView?.resetData()
        fillInRemarkView?.visibility = View.VISIBLE
    }

    private fun submitRemark(remark: String) {
        val (model, shifts, isShiftsOn) = remarkTarget ?: return
        val params = linkedMapOf<String, Any?>("id" to model.id, "timeSetId" to shifts.data.parseString("id"),
                "isShiftsOn" to isShiftsOn, "remark" to remark)
        request(UrlHelper.schedulingAttendanceUpdateAtdScheduleRemark, params) {
            fillInRemarkView?.visibility = View.GONE
            if (isRecordMode) loadRecords() else loadAtdData()
        }
    }

    private fun showLocation(shifts: SchedulingAttendanceShiftsModel, isShiftsOn: Boolean) {
        val prefix = if (isShiftsOn) "signIn" else "signOut"
        showDetailView?.setModel(SchedulingAttendanceLocationDetailModel(shifts.data.parseString(prefix + "Time"),
                shifts.data.parseString(prefix + "Location"), shifts.data.parseString(prefix + "AtdLocation")))
        showDetailView?.visibility = View.VISIBLE
    }
}
