/*
 * Collects and submits a supplementary clock-in application. onCreate reads a JSON node and a date
 * string from the intent, builds a form fragment with time, certifier and location items, and
 * starts locating. Location fixes from LocationHelper or the map screen, and certifier picks from
 * the list screen, are pushed into that fragment. On submit, the fragment's model list becomes
 * POST parameters together with the node's "time" and an optional remark; a successful response
 * sets RESULT_OK and finishes the activity.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import com.talvidor.crmv.R
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.fragment.WorkAttendanceSupplementClockInFragment
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkAttendanceSupplementClockInItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * 考勤操作表单
 */
class WorkAttendanceOperationFormActivity : Activity() {

    /**
     * SUPPLEMENT_NODES carries a JSON object string whose "workTime" is used to build the time
     * item and whose "time" is sent on submit. The two request codes tell the location and
     * certifier results apart in onActivityResult.
     */
    companion object {
        /**
         * 设置补卡节点
         */
        const val INTENT_EXTRA_SUPPLEMENT_NODES = "SUPPLEMENT_NODES"

        /**
         * 设置补卡日期
         */
        const val INTENT_EXTRA_SUPPLEMENT_DATE = "SUPPLEMENT_DATE"

        /**
         * 返回,证明人
         */
        const val INTENT_EXTRA_BACK_PASS_CERTIFIER = "CERTIFIER"

        /**
         * 返回 地理位置
         */
        const val INTENT_EXTRA_BACK_PASS_LOCATION = "LOCATION"

        /**
         * 请求码: 定位
         */
        const val REQUEST_CODE_LOCATE = 3001

        /**
         * 请求码: 选择证明人
         */
        const val REQUEST_CODE_SELECT_CERTIFIER = 3002
    }

    /**
     * 定位助手
     */
    private var locationHelper: LocationHelper? = null

    /**
     * 地理信息
     */
    private var geoInfo: JSONObject? = null

    /**
     * 标题栏
     */
    private var titleView: CustomTitleView? = null

    /**
     * 补卡节点
     */
    private var supplementClockInNode: JSONObject? = null

    /**
     * 补卡日期
     */
    private var supplementClockInDate: Date? = null

    /**
     * 补卡碎片信息
     */
    private var supplementClockInFragment: WorkAttendanceSupplementClockInFragment? = null

    /**
     * =================================================================================================================
     * 初始化
     * =================================================================================================================
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_work_attendance_operation_form)

        // Order matters: titleView must be found before initTitleView uses it. Intent data must be
        // read before initFragment, because building the fragment reads supplementClockInNode and
        // supplementClockInDate. startLocate runs after the fragment field is set, so the location
        // callback has a fragment to update.
        initInjectViews()
        initEnterData()
        initTitleView()
        initFragment()
        startLocate()
    }

    /**
     * 初始化注入对像
     */
    private fun initInjectViews() {
        titleView = findViewById(R.id.title_view) as? CustomTitleView
    }

    /**
     * 初始化进入数据
     */
    private fun initEnterData() {
        // Without an intent, node and date stay null. The form then has no time item and falls
        // back to the current date.
        if (intent == null) {
            return
        }

        // 节点数据
        val json = intent?.getStringExtra(INTENT_EXTRA_SUPPLEMENT_NODES) ?: ""
        // A missing or empty extra leaves supplementClockInNode null. The time item is then never
        // created, and supplementClockInEvent returns without sending anything.
        if (json.isNotEmpty()) {
            supplementClockInNode = json.toJSONObject()
        }

        // 补卡日期
        val date = intent?.getStringExtra(INTENT_EXTRA_SUPPLEMENT_DATE) ?: ""
        supplementClockInDate = date.toDateOfYmdHmsFormat()
    }

    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiWorkAttendanceApplySupplement)
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindRight(titleViewRightHandle)
        titleView?.setRightTitle(LanguagesHelper.operationSubmit)
    }

    private fun initFragment() {
        // createInputSupplementClockInFragment also stores the fragment in
        // supplementClockInFragment, which later callbacks and the submit step depend on.
        fragmentManager.beginTransaction().add(R.id.frame_layout, createInputSupplementClockInFragment()).commit()
    }

    private fun startLocate() {
        // The helper is created and its response bound only once, so a repeated call just restarts
        // location on the same instance.
        if (locationHelper == null) {
            locationHelper = LocationHelper(this)
            locationHelper?.bindResponse {
                // Null results are ignored, so a failed fix leaves any earlier geoInfo and
                // fragment location in place.
                if (it == null) {
                    return@bindResponse
                }

                geoInfo = it
                // Both this callback and the REQUEST_CODE_LOCATE result write geoInfo and push the
                // location into the fragment.
                supplementClockInFragment?.setLocation(it)
            }
        }
        locationHelper?.startLocation()
    }

    /**
     * 创建输入补卡碎片
     */
    private fun createInputSupplementClockInFragment(): Fragment {
        supplementClockInFragment = WorkAttendanceSupplementClockInFragment()

        val modelList = ArrayList<WorkAttendanceSupplementClockInItemModel>()

        // 补卡时间
        val date = supplementClockInDate ?: Date()
        // When supplementClockInDate is null, Date() (today) supplies the date part of the time.
        val node = supplementClockInNode
        if (node != null) {
            val strDate = date.toStringOfYMDPattern()
            val strNode = node.parseString("workTime")

            val supplementTime = WorkAttendanceSupplementClockInItemModel("atdTime", LanguagesHelper.uiWorkAttendanceSupplementTime)
            // atdTime is the formatted date, a space, then workTime with ":00" appended. For
            // example, a workTime of 09:00 gives a time part of 09:00:00. Only workTime is shown
            // to the user as valueText.
            supplementTime.value = JSONObject("{\"atdTime\":\"$strDate $strNode:00\"}")
            supplementTime.valueText = strNode
            modelList.add(supplementTime)
        }

        // 证明人
        modelList.add(WorkAttendanceSupplementClockInItemModel("certifier", LanguagesHelper.uiWorkAttendanceCertifier))

        // 地点
        modelList.add(WorkAttendanceSupplementClockInItemModel("location", LanguagesHelper.uiWorkAttendanceLocation))

        supplementClockInFragment?.setModelList(modelList)
        supplementClockInFragment?.bindSelectCertifier(supplementClickInViewSelectCertifierHandle)
        supplementClockInFragment?.bindLookLocation(supplementClickInViewLookLocationHandle)

        // Non-null here because the field was assigned at the top of this method.
        return supplementClockInFragment!!
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored, so the current location and certifier stay as
        // they were.
        if (Activity.RESULT_OK != resultCode) {
            return
        }


        when (requestCode) {

        // 百度地图定位搜索返回
            REQUEST_CODE_LOCATE -> {
                // geoInfo is assigned before the null check. An OK result without a parsable
                // GEO_INFO therefore clears geoInfo, while the fragment keeps its last location.
                geoInfo = data?.getStringExtra("GEO_INFO")?.toJSONObject()
                if (geoInfo != null) {
                    supplementClockInFragment?.setLocation(geoInfo ?: JSONObject())
                }
            }

        // 选择证明人
            REQUEST_CODE_SELECT_CERTIFIER -> {
                // RECORD_DATA is the selected employee as a JSON string. Its "id" becomes
                // certifierId on submit.
                val certifier = data?.getStringExtra("RECORD_DATA")?.toJSONObject()
                if (certifier != null) {
                    supplementClockInFragment?.setCertifier(certifier)
                }
            }
        }
    }


    /**
     * =============================================================================================
     * 事件
     * =============================================================================================
     */
    /**
     * 点击返回
     */
    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }

    /**
     * 点击提交
     */
    private val titleViewRightHandle: () -> Unit = {
        supplementClockInEvent()
    }

    /**
     * 选择证明人
     */
    private val supplementClickInViewSelectCertifierHandle: () -> Unit = {
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeemlist")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", "{\"isExcludeEmp\":true}")
        intent.putExtra("SELECT_TYPE", 1)

        startActivityForResult(intent, REQUEST_CODE_SELECT_CERTIFIER)
    }

    /**
     * 点击地点
     */
    private val supplementClickInViewLookLocationHandle: () -> Unit = {
        val intent = Intent(this, BaiduMapActivity::class.java)
        intent.putExtra("ENTER_WORK_TYPE", 3)
        startActivityForResult(intent, REQUEST_CODE_LOCATE)
    }

    /**
     * 提交补卡申请
     */
    private fun supplementClockInEvent() {
        // Submission needs the node, the fragment and its model list. If any of them is missing,
        // the method returns silently with no message.
        val node = this.supplementClockInNode ?: return
        val fragment = this.supplementClockInFragment ?: return
        val modelList = fragment.getModelList() ?: return

        val actionUrl = UrlHelper.workAtdSaveMobileSupplementApplyInfoUrl

        val params = LinkedHashMap<String, Any>()
        // Each model is matched by name. A model whose value is null adds no key, so an unset
        // certifier sends no certifierId. The location item adds three keys from one value.
        modelList.forEach {
            if (it.name == "atdTime") {
                var strAtdTime = it.value?.parseString("atdTime")
                if (strAtdTime != null) {
                    params["atdTime"] = strAtdTime
                }
            } else if (it.name == "certifier") {
                var strCertifierId = it.value?.parseString("id")
                if (strCertifierId != null) {
                    params["certifierId"] = strCertifierId
                }
            } else if (it.name == "location") {
                val value = it.value
                if (value != null) {
                    params["location"] = value.parseString("location")

                    params["latitude"] = value.parseString("latitude")

                    params["longtitude"] = value.parseString("longtitude")
                }
            }
        }

        // "time" comes from the entry node, not from the form, and is added to every request.
        params["time"] = node.parseInt("time")

        // 备注
        val remark = fragment.getRemark() ?: ""
        // An empty remark is left out of the parameters rather than sent as an empty string.
        if (remark.isNotEmpty()) {
            params["remark"] = remark
        }

        // 开始请求
        val loading = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(actionUrl, params) { isSuccess, data ->
            loading.dismiss()

            // Success requires both a completed request and a true "success" flag in the response
            // body. Anything else shows the failure message and keeps the form open.
            if (isSuccess && data.parseBoolean("success")) {
                // RESULT_OK lets the calling screen know the application was saved before this one
                // closes.
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                Global.showMessage(LanguagesHelper.errorSupplementFailure)
            }

        }
    }

}
