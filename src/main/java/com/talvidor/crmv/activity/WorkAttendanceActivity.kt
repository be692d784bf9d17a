package com.talvidor.crmv.activity

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.utils.DistanceUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.*
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel
import com.talvidor.crmv.viewModels.WorkAttendanceStatisticsModel
import com.talvidor.crmv.viewModels.WorkAttendanceStatisticsNormalModel
import com.talvidor.crmv.views.*
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * 考勤打卡: today's clock-in nodes (base/sendMobileAtdInfo), clock-in with remark and photos
 * (base/saveMobileAtdInfo), supplement applications (WorkAttendanceOperationFormActivity), the
 * month's statistics (atdData/atdEmpMonth) and one day of the calendar
 * (attendanceCalendar/sendMobileAttendanceCalendarInfo).
 */
class WorkAttendanceActivity : Activity() {

    companion object {
        const val REQUEST_CODE_PHOTOGRAPH = 3101
        const val REQUEST_CODE_SUPPLEMENT = 3102
    }

    private var clockInView: WorkAttendanceClockInView? = null
    private var statisticsView: WorkAttendanceStatisticsView? = null
    private var calendarView: WorkAttendanceClockInView? = null
    private var photographView: WorkAttendancePhotographView? = null
    private var locationHelper: LocationHelper? = null

    // 当天考勤信息 {name, ruleName, isAllowOutOffice, atdLocus[], nodes[]}
    private var atdInfo = JSONObject()
    private var geoInfo: JSONObject? = null
    private var isInRange = false
    private var clockInNode: WorkAttendanceClockInNodeModel? = null
    private var calendarDate = Date()
    private var photoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_attendance)

        val titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        titleView?.setTitle(intent.getStringExtra("ENTER_TITLE") ?: LanguagesHelper.uiAttendanceTitle)
        titleView?.bindBack { onBackPressed() }

        clockInView = findViewById<View>(R.id.clock_in_view) as? WorkAttendanceClockInView
        clockInView?.bindClockIn { showPhotograph(it) }
        clockInView?.bindUpdateClockIn { showPhotograph(it) }
        clockInView?.bindRefreshLocation { locationHelper?.startLocation() }
        clockInView?.bindShowLocation { geoInfo?.let { Global.showMessage(it.parseString("location")) } }
        clockInView?.bindSupplementClockIn { supplement(it, Date()) }

        calendarView = findViewById<View>(R.id.calendar_view) as? WorkAttendanceClockInView
        calendarView?.bindSupplementClockIn { supplement(it, calendarDate) }

        statisticsView = findViewById<View>(R.id.statistics_view) as? WorkAttendanceStatisticsView
        statisticsView?.bindEnterCalendar { enterCalendar(it) }

        photographView = findViewById<View>(R.id.photograph_view) as? WorkAttendancePhotographView
        photographView?.bindPhotograph { takePhoto() }
        photographView?.bindSubmit { remark, photos -> submitClockIn(remark, photos) }

        (findViewById<View>(R.id.tab_bar_view) as? WorkAttendanceTabBarView)?.bindTabBarSwitch { index ->
            clockInView?.visibility = if (index == 0) View.VISIBLE else View.GONE
            statisticsView?.visibility = if (index == 1) View.VISIBLE else View.GONE
            calendarView?.visibility = View.GONE
            if (index == 1 && statisticsView?.isRefreshItems == true) loadStatistics()
        }

        locationHelper = LocationHelper(this)
        locationHelper?.isNeedReverseGeoCode = true
        locationHelper?.bindResponse { locationEvent(it) }
        PermissionHelper.checkLocationPermission(this, 0)
        locationHelper?.startLocation()
        loadAtdInfo()
    }

    override fun onDestroy() {
        locationHelper?.stopLocation()
        super.onDestroy()
    }

    override fun onBackPressed() {
        when {
            photographView?.visibility == View.VISIBLE -> photographView?.visibility = View.GONE
            calendarView?.visibility == View.VISIBLE -> {
                calendarView?.visibility = View.GONE
                statisticsView?.visibility = View.VISIBLE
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

    /** Clocked nodes, then the first node still open (activated on today's page); later nodes wait. */
    private fun nodeModels(data: JSONObject, isToday: Boolean): List<WorkAttendanceClockInNodeModel> {
        val nodes = data.parseJSONArray("nodes").toJSONList()
        val next = if (isToday) nodes.indexOfFirst { it.parseString("atdTime").isEmpty() && it.parseInt("atdState") != 4 } else -1
        val shown = if (next >= 0) nodes.take(next + 1) else nodes
        return shown.mapIndexed { i, node -> WorkAttendanceClockInNodeModel(node, i == next, i == shown.lastIndex) }
    }

    private fun loadAtdInfo() {
        request(UrlHelper.workAtdSendMobileAtdInfoUrl, null) { result ->
            atdInfo = result.parseJSONObject("data")
            val name = atdInfo.parseString("name").ifEmpty { LoginHelper.accountModel.name }
            clockInView?.setHeaderModel(WorkAttendanceNormalHeaderModel(name, atdInfo.parseString("ruleName"),
                    Date().toStringOfYMDPattern() + " " + Date().dateWeekText()))
            clockInView?.setNodeModelList(nodeModels(atdInfo, true))
            geoInfo?.let { locationEvent(it) }
        }
    }

    private fun locationEvent(geo: JSONObject?) {
        if (geo == null) return
        geoInfo = geo
        val here = LatLng(geo.parseDouble("latitude"), geo.parseDouble("longtitude"))
        val places = atdInfo.parseJSONArray("atdLocus").toJSONList()
        isInRange = places.isEmpty() || places.any {
            DistanceUtil.getDistance(LatLng(it.parseDouble("latitude"), it.parseDouble("longtitude")), here) <= it.parseDouble("maxDistance")
        }
        clockInView?.setLocationInfo(WorkAttendanceClockInOperationItemView.LocationInfo(geo.parseString("location"),
                isInRange, atdInfo.parseBoolean("isAllowOutOffice")))
    }

    private fun showPhotograph(node: WorkAttendanceClockInNodeModel) {
        if (geoInfo == null) {
            locationHelper?.startLocation()
            return
        }
        clockInNode = node
        photographView?.resetData()
        photographView?.setHint(if (isInRange) geoInfo?.parseString("location") ?: ""
                else LanguagesHelper.uiWorkAttendanceNotAttendanceRange + "，" + LanguagesHelper.uiWorkAttendanceGoOutToWorkClockIn)
        photographView?.visibility = View.VISIBLE
    }

    private fun takePhoto() {
        val file = ExternalStorageHelper.createPhotoPath(this)
        val intent = PhotoHelper.goCamera(this, file) ?: return
        photoFile = file
        startActivityForResult(intent, REQUEST_CODE_PHOTOGRAPH)
    }

    private fun submitClockIn(remark: String, photos: List<JSONObject>) {
        val node = clockInNode ?: return
        val geo = geoInfo ?: return
        val loading = WaitDialog.showProgressDialog(this, "")
        FileHelper.uploadFiles(this, photos.toList()) { files ->
            loading.dismiss()
            if (files.size < photos.size) {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                return@uploadFiles
            }
            val params = linkedMapOf<String, Any?>("time" to node.data.parseInt("time"), "atdType" to if (isInRange) 1 else 2,
                    "location" to geo.parseString("location"), "latitude" to geo.parseString("latitude"),
                    "longtitude" to geo.parseString("longtitude"), "remark" to remark, "photos" to files.toJSONArray().toString())
            request(UrlHelper.workAtdSaveMobileAtdInfoUrl, params) {
                photographView?.visibility = View.GONE
                statisticsView?.resetIsRefreshItems()
                loadAtdInfo()
            }
        }
    }

    private fun supplement(node: WorkAttendanceClockInNodeModel, date: Date) {
        val intent = Intent(this, WorkAttendanceOperationFormActivity::class.java)
        intent.putExtra(WorkAttendanceOperationFormActivity.INTENT_EXTRA_SUPPLEMENT_NODES, node.data.toString())
        intent.putExtra(WorkAttendanceOperationFormActivity.INTENT_EXTRA_SUPPLEMENT_DATE, date.toStringOfDefaultPattern())
        startActivityForResult(intent, REQUEST_CODE_SUPPLEMENT)
    }

    private fun loadStatistics() {
        val month = Date().toString("yyyy-MM")
        request(UrlHelper.workAtdEmpAtdStatisticsDataUrl, mapOf("month" to month)) { result ->
            statisticsView?.setHeaderModel(WorkAttendanceNormalHeaderModel(LoginHelper.accountModel.name, month, "", true))
            statisticsView?.setModel(WorkAttendanceStatisticsModel(result.parseJSONArray("data").toJSONList().map { item ->
                WorkAttendanceStatisticsNormalModel(item.parseString("title"), item.parseString("value"),
                        item.parseJSONArray("days").toJSONList().map { WorkAttendanceStatisticsNormalModel(it.parseString("text"), it.parseString("date").toDateOfYmdFormat()) })
            }))
        }
    }

    /** With no date the user picks one first. */
    private fun enterCalendar(date: Date?) {
        if (date == null) {
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d -> enterCalendar(DateHelper.getDateForYmd(y, m + 1, d)) },
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
            return
        }
        calendarDate = date
        request(UrlHelper.workAtdSendMobileAttendanceCalendarInfoUrl, mapOf("date" to date.toStringOfYMDPattern())) { result ->
            val data = result.parseJSONObject("data")
            calendarView?.setHeaderModel(WorkAttendanceNormalHeaderModel(data.parseString("name").ifEmpty { LoginHelper.accountModel.name },
                    data.parseString("ruleName"), date.toStringOfYMDPattern() + " " + date.dateWeekText()))
            calendarView?.setNodeModelList(nodeModels(data, false))
            statisticsView?.visibility = View.GONE
            calendarView?.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CODE_PHOTOGRAPH -> {
                val file = photoFile ?: return
                val path = FileHelper.compressImage(this, file.path).ifEmpty { file.path }
                photographView?.setPhoto(JSONObject().put("locPath", path).put("localPath", path).put("orgName", file.name))
            }
            REQUEST_CODE_SUPPLEMENT -> {
                statisticsView?.resetIsRefreshItems()
                loadAtdInfo()
                if (calendarView?.visibility == View.VISIBLE) enterCalendar(calendarDate)
            }
        }
    }
}
