package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import com.google.zxing.activity.CaptureActivity
import com.talvidor.crmv.Global
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListQuickSwitchView
import com.talvidor.crmv.views.ListSearchOperationBar
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Request codes used here: 1001 for opening a row, 1002 for the add form, 1003 for scanning, 1004
 * for the card photo, and 1007 and 1008 for the OCR camera and album picks.
 */
class ListActivity2 : Activity() {

    /************************ variables *************************************/

    private var searchOperationBar: ListSearchOperationBar? = null
    private var titleView: CustomTitleView? = null
    private var quickSwitchView: ListQuickSwitchView? = null
    private var selectType: Int = 0
    /*** 批量操作view*/
    private var batchOperationView: BatchOperationView? = null

    /*** 表格全维度跳转,参数*/
    private var switchModuleParameters: Map<String, Any>? = null

    var moduleId: String = ""
    var viewId: String = ""
    var menuModel: MenuModel? = null
    var viewModel: ViewModel? = null
    var moduleModel: ModuleModel? = null
    val storeModel: StoreModel = StoreModel()
    /*** 记录当前操作model*/
    private var currentOperation: OperationModel? = null
    private var ocrFilePath: File? = null
    /*** OCR 初始化值*/
    var ocrInitValues: JSONObject? = null

    /*** 当前批量操作状态下已选择的所有行*/
    private val selectedRowsSet: MutableSet<Int> = linkedSetOf()
    /*** 当前批量操作状态下已选中并且条件判断通过的所有行*/
    private val qualifiedRowsSet: MutableSet<Int> = linkedSetOf()
    /*** 每条记录也有可能配置了可操作按钮*/
    private var filterOperationIds: List<String> = emptyList()

    /**
     * When set, its view ids take precedence over the menu's and the defaults when a row is
     * opened.
     */
    private var enterPerigonItemModel: PerigonItemModel? = null
    private var enterInitValues: JSONObject? = null

    /*** 记录显示详情页的索引*/
    private var showRowIndex: Int? = null

    private var cardFilePath: File? = null
    private var listAdapter: ListListAdapter? = null


    private fun didSelectRowOfShow(index: Int) {
        if (storeModel.dataList.size <= index) {
            return
        }
        val obj = storeModel.dataList[index] as JSONObject
        if (moduleId == "notify") {
            showNotify(obj)
            return
        }
        if (moduleId == "bulletin_readers") {
            showBulletin(obj)
            return
        }
        /*** 任务审批*/
        if (moduleId == "my_task_wf" && (quickSwitchView == null || quickSwitchView!!.curSelectedIndex != 3)) {
            showMyTaskWFOfLoadSourceData(obj) // 加载流程的源数据
            return
        }
        /*** 考勤数据的特殊处理*/
        if (moduleId == "atd_data") {
            viewAtdData(obj)
            return
        }

        showRowIndex = index

        var mobileViewView = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"

        val tMobileViewView = enterPerigonItemModel?.mobileViewId
        val tPerigonViewView = enterPerigonItemModel?.childPerigonViewId
        // The view id is picked in this order: the entry perigon item, then the menu, then the
        // plan summary suffix, then the default "<smallHump>mview".
        if (enterPerigonItemModel != null && tMobileViewView != null && !tMobileViewView.isEmpty()) {
            mobileViewView = enterPerigonItemModel?.mobileViewId ?: ""
        } else {
            // 从 菜单上获取到的视图相关配置
            if (menuModel?.mobileViewView != null && menuModel!!.mobileViewView!!.isNotEmpty()) {
                mobileViewView = menuModel?.mobileViewView ?: ""
            }
            // 计划总结详情页比较特殊，需要特殊处理
            else if (moduleId == "plan_summary") {
                // The suffix match ignores case, so a viewId ending "Week" gives
                // "planSummaryMViewWeek". If no suffix matches, the default id stays.
                if (viewId.lowercase(Locale.getDefault()).endsWith("day")) {
                    mobileViewView = "planSummaryMViewDay"
                } else if (viewId.lowercase(Locale.getDefault()).endsWith("week")) {
                    mobileViewView = "planSummaryMViewWeek"
                } else if (viewId.lowercase(Locale.getDefault()).endsWith("month")) {
                    mobileViewView = "planSummaryMViewMonth"
                }
            }
        }

        // 根据规则计算视图信息
        val newMobileViewView = viewModel?.calculateRowViewId(obj)
        if (newMobileViewView != null && !newMobileViewView.isEmpty()) {
            mobileViewView = newMobileViewView
        }

        // With no module model loaded this check is skipped, and the view id is passed on
        // unchecked.
        if (moduleModel != null && !moduleModel!!.containsView(mobileViewView)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }


        var perigonViewView: String = ""
        if (enterPerigonItemModel != null && tPerigonViewView != null && !tPerigonViewView.isEmpty()) {
            perigonViewView = enterPerigonItemModel?.childPerigonViewId ?: ""
        } else {
            // 从 菜单上获取到的视图相关配置
            if (menuModel?.perigonView != null && menuModel!!.perigonView!!.isNotEmpty()) {
                perigonViewView = menuModel?.perigonView ?: ""
            } else {
                // 默认的
                perigonViewView = ModuleHelper.getSmallHumpModuleId(moduleId) + "mperigonview"
            }
        }


        // With the keep-form-view setting on, the row opens straight in the form, so no EDIT_ROW
        // index is sent. Both paths share request code 1001.
        if (SharedPreferencesHelper.getKeepFormView(this)) {
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", mobileViewView)
            intent.putExtra("PERIGON_VIEW_ID", perigonViewView)
            intent.putExtra("FORM_VALUES", obj.toString())
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_FILTER_OPERATION_IDS", filterOperationIds.toJSONArray().toString())
            startActivityForResult(intent, 1001)
        } else {
            val intent = Intent(this, ShowRecordActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("EDIT_ROW", index)
            intent.putExtra("VIEW_ID", mobileViewView)
            intent.putExtra("LIST_VIEW_ID", viewId)
            intent.putExtra("PERIGON_VIEW_ID", perigonViewView)
            intent.putExtra("RECORD_DATA", obj.toString())
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_FILTER_OPERATION_IDS", filterOperationIds.toJSONArray().toString())
            startActivityForResult(intent, 1001)
        }
    }

    /**
     * Picking one row ends this screen and returns the row as the result, under both FIELD_VALUE
     * and RECORD_DATA.
     */
    private fun didSelectRowOfSingle(index: Int) {
        if (storeModel.dataList.size <= index) {
            return
        }
        var obj = storeModel.dataList[index] as JSONObject

        // 客户共享模块通过全维度跳转进入时，返回记录中的客户
        if (moduleId == "customer_share" && switchModuleParameters != null) {
            // After a full-dimension switch, the caller gets the nested "customer" object, not the
            // share record.
            obj = obj.parseJSONObject("customer")
        }

        val data = Intent()
        data.putExtra("FIELD_VALUE", obj.toString())
        data.putExtra("RECORD_DATA", obj.toString())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Nothing happens unless a batch operation is current. A row the operation forbids is refused
     * before toggling, so it never enters either set.
     */
    private fun didSelectRowOfMulti(index: Int) {
        if (storeModel.dataList.size <= index) {
            return
        }
        currentOperation?.let { _currentOperation ->
            val obj = storeModel.dataList[index] as JSONObject
            if (_currentOperation.isForbidden(obj)) {
                Global.showMessage("不符合条件")
                return
            }
            listAdapter?.getItem(index)?.let { item ->
                item.isSelected = !item.isSelected
                listAdapter?.updateModel(item, index)
                if (item.isSelected)
                    selectedRowsSet.add(index)
                else
                    selectedRowsSet.remove(index)

                // 符合条件的行
                val isForbidden = _currentOperation.isForbidden(obj)
                print(isForbidden)
                _currentOperation.isForbidden(obj)
                if (item.isSelected && !_currentOperation.isForbidden(obj))
                    qualifiedRowsSet.add(index)
                else
                    qualifiedRowsSet.remove(index)
                // The count shown is that of rows that are both selected and qualified.
                batchOperationView?.setTitleText(_currentOperation.text + "（${qualifiedRowsSet.size}）")
            }
        }
    }

    private fun operationAddMethod(operation: OperationModel) {
        var smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(moduleId)
        var viewView = "${smallHumpModuleId}madd"
        // For planSummary, the day, week and month add operations get their own views, such as
        // "planSummarymaddday". A configured viewViewId on the operation still overrides them.
        if (smallHumpModuleId == "planSummary" && operation.operationId == "dayadd") {
            viewView = "${smallHumpModuleId}maddday"
        } else if (smallHumpModuleId == "planSummary" && operation.operationId == "weekadd") {
            viewView = "${smallHumpModuleId}maddweek"
        } else if (smallHumpModuleId == "planSummary" && operation.operationId == "monthadd") {
            viewView = "${smallHumpModuleId}maddmonth"
        }
        if (operation.viewViewId.isNotEmpty()) {
            viewView = operation.viewViewId
        }
        if (moduleModel != null && !moduleModel!!.containsView(viewView)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)

            return
        }
        // When enterInitValues is set, the values below are merged into that same object, not into
        // a copy.
        var initValues = this.enterInitValues
        if (initValues == null) {
            initValues = JSONObject()
        }
        // The merge order is entry values, then menu rules, then OCR values.
        val parseRuleToInitValues = menuModel?.parseRuleToInitValues()
        if (parseRuleToInitValues != null) {
            initValues.addAll(parseRuleToInitValues)
        }
        // OCR values apply to one add only. They are cleared here so the next add starts without
        // them.
        ocrInitValues?.let {
            initValues.addAll(it.clone())
            this.ocrInitValues = null
        }
        // An empty submit url is sent as "" and is not run through the url helper.
        val submitUrl = if (operation.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operation.submitUrl)
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewView)
        intent.putExtra("FORM_VALUES", initValues.toString())
        intent.putExtra("ENTER_URL", submitUrl)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivityForResult(intent, 1002)
    }

    private fun operationOCRMethod(operation: OperationModel) {
        val actionSheetDialog = ActionSheetDialog2(this)
        actionSheetDialog.addAction(LanguagesHelper.sheetCamera) {
            // The photo path is kept before the camera starts so the result for 1007 can find the
            // file.
            val photoFile = ExternalStorageHelper.createPhotoPath(this)
            this.ocrFilePath = photoFile
            val takePhotoIntent = PhotoHelper.goCamera(this, photoFile)
            if (takePhotoIntent != null) {
                // The operation is remembered only when an intent could be built.
                currentOperation = operation
                startActivityForResult(takePhotoIntent, 1007)
            }
        }
        actionSheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val takePhotoIntent = PhotoHelper.goAlbum(this)
            if (takePhotoIntent != null) {
                currentOperation = operation
                startActivityForResult(takePhotoIntent, 1008)
            }
        }
        actionSheetDialog.show()
    }

    private fun operationOutPageMethod(operation: OperationModel) {
        var baseURL = operation.submitUrl
        if (baseURL.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        var parameters = operation.parseInitConditionsToParameters(JSONObject())
        // For example, "page?a=1" with parameters {b: 2} becomes "page?a=1&b=2&", and the trailing
        // "&" is then removed. With no parameters, the lone "?" or "&" is removed.
        baseURL += if (baseURL.contains("?")) "&" else "?"
        for (mutableEntry in parameters) {
            baseURL += "${mutableEntry.key}=${mutableEntry.value}&"
        }
        if (baseURL.endsWith("&")) {
            baseURL = baseURL.removeSuffix("&")
        } else if (baseURL.endsWith("?")) {
            baseURL = baseURL.removeSuffix("?")
        }

        // 直接打开 网络地址
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", baseURL)
        startActivity(intent)
    }

    private fun operationScanMethod(operation: OperationModel) {
        val intent = Intent(this, CaptureActivity::class.java)
        startActivityForResult(intent, 1003)
    }

    private fun operationScanCardMethod(operation: OperationModel) {
        val photoFile = ExternalStorageHelper.createPhotoPath(this)
        // The path is overwritten even when no camera intent comes back.
        this.cardFilePath = photoFile
        val takePhotoIntent = PhotoHelper.goCamera(this, photoFile)
        if (takePhotoIntent != null) {
            startActivityForResult(takePhotoIntent, 1004)
        }
    }

    private fun operationVisitScheduleMethod(operation: OperationModel) {
        val intent = Intent(this, Schedule2Activity::class.java)
        intent.putExtra("SCHEDULE_TYPE", 3)
        intent.putExtra("ENTER_TITLE", operation.text)
        startActivity(intent)
    }

    /**
     * This enters batch mode: the title and search bar are swapped for the batch bar, and the list
     * is refreshed so rows can be selected.
     */
    private fun operationBatchMethod(operation: OperationModel) {
        this.selectType = 2
        currentOperation = operation
        titleView?.visibility = View.GONE
        searchOperationBar?.visibility = View.GONE
        batchOperationView?.visibility = View.VISIBLE

        // The count shown here is of the rows already held in selectedRowsSet on entry.
        batchOperationView?.setTitleText(operation.text + "（${selectedRowsSet.size}）")
        refreshList()
    }

}
