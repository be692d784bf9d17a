/*
 * Builds the work or support tab: it loads menu entries from the server, or from the cached file
 * when there is no network, groups them into sections in a pull-to-refresh ListView, and routes
 * each tap to an activity, a form, a web link or a quick operation. The work tab also shows an
 * ad-picture header above the list. Several flows span startActivityForResult round trips and keep
 * state in fragment fields between steps. The QR scan walks scanSearchModuleList using
 * scanSearchIndex. Business-card scanning uses cardFilePath and scanCardResultData. OCR keeps
 * ocrFilePath, currentOperation, currentMenu and ocrInitValues across the picker, the upload, the
 * parse request and the final form.
 */
package com.talvidor.crmv.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.zxing.activity.CaptureActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.AttendenceActivity
import com.talvidor.crmv.activity.ClockInBrowseActivity
import com.talvidor.crmv.activity.EmpLocusActivity
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.GGShowPowerViewController
import com.talvidor.crmv.activity.ListActivity2
import com.talvidor.crmv.activity.OutsideRecordActivity
import com.talvidor.crmv.activity.OutworkerClockInActivity
import com.talvidor.crmv.activity.Schedule2Activity
import com.talvidor.crmv.activity.ScheduleActivity
import com.talvidor.crmv.activity.SchedulingAttendanceActivity
import com.talvidor.crmv.activity.WebViewActivity
import com.talvidor.crmv.activity.WorkAttendanceActivity
import com.talvidor.crmv.adapter.WorkListAdapter
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.CCOCRHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.InternalStorageHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkAdPictureModel
import com.talvidor.crmv.viewModels.WorkMenuGroupModel
import com.talvidor.crmv.viewModels.WorkMenuModel
import com.talvidor.crmv.views.WorkAdHeaderView
import com.talvidor.crmv.widget.WaitDialog
import java.io.File
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * One class serves both tabs, told apart by isWork; the companion request codes link each
 * startActivityForResult call to its branch in onActivityResult.
 */
class WorkFragment: Fragment() {

    /**
     * Read in onCreate, onCreateView and initListView, so it must be set before the fragment is
     * created. true loads the grouped work menu plus ad pictures; false loads the flat support
     * menu with no header.
     */
    var isWork = true// 工作
    private var titleTextView: TextView? = null
    private var listRefreshLayout: SmartRefreshLayout? = null// 刷新控件
    private var listView: ListView? = null// 列表
    private var adHeaderView: WorkAdHeaderView? = null// 广告头部
    private var listAdapter: WorkListAdapter? = null// 列表适配器
    /**
     * Replaced by each menu load. refreshListView builds the adapter only once, passing the
     * groupList current at that moment.
     */
    private var groupList: List<WorkMenuGroupModel> = listOf()// 分组菜单列表
    /**
     * Set only when a loaded menu has a my_task_wf entry, so onActivityResult can reload its
     * pending count when the task list closes.
     */
    private var auditTaskMenu: WorkMenuModel? = null// 待办菜单
    // 扫描搜索功能
    private var scanSearchIndex = 0// 当前扫一扫查询数据索引
    /**
     * Queried in this order with the scanned code; the first module with a non-zero total opens
     * its list.
     */
    private val scanSearchModuleList = arrayOf("repair_task", "maintain_task", "device_archive")// 「设备」扫码搜索moduleId列表
    // 名片扫描功能
    private var cardFilePath: File? = null// 对应名片扫描文件
    /**
     * first holds the customer fields and second the contact fields parsed from the card; later
     * steps copy from them when updating or creating records.
     */
    var scanCardResultData: Pair<JSONObject, JSONObject>? = null// 名片扫描结果
    // OCR扫描功能
    private var ocrFilePath: File? = null// 对应ocr扫描文件
    /**
     * Operation that started the OCR flow, kept across the picker round trip. It is set to null
     * once its form opens or a step fails. It is also compared with precisescancard to decide
     * where a customer pick is routed.
     */
    private var currentOperation: OperationModel? = null// 操作功能
    private var currentMenu: WorkMenuModel? = null// 操作模块
    /**
     * Parsed OCR record used to prefill a new form. executeOperationOfCustomAdd consumes it once,
     * and the precise contact check reads contact.mobile1 from it.
     */
    internal var ocrInitValues: JSONObject? = null// ocr新建初始值

    /**
     * Loading starts here rather than in onCreateView, so it runs once per fragment instance and
     * not again each time the view is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isWork) {
            loadWorkMenuData()
            loadWorkAdPictureData()
        } else {
            loadSupportMenuData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view = inflater.inflate(R.layout.fragment_work, container, false)
        initInjectViews(view)
        initTitleView()
        initListView()
        // If a load has already finished, this attaches the existing adapter to the new ListView;
        // otherwise the load callback attaches it later.
        if (listAdapter != null) refreshListView()
        return view
    }

    /**
     * as? leaves a field null when the view is missing or of another type, and later ?. calls then
     * skip it.
     */
    private fun initInjectViews(view: View) {
        titleTextView = view.findViewById(R.id.title_text_view) as? TextView
        listRefreshLayout = view.findViewById(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = view.findViewById(R.id.list_view) as? ListView
    }

    private fun initTitleView() {
        titleTextView?.text = if (isWork) LanguagesHelper.uiTabBarWorkTitle else LanguagesHelper.uiTabBarSupportTitle
    }

    private fun initListView() {
        // Pull-to-refresh only re-attaches the adapter; it does not fetch menu data again, and
        // finishRefresh ends the animation right away.
        listRefreshLayout?.setOnRefreshListener(OnRefreshListener {
            refreshListView()
            listRefreshLayout?.finishRefresh()
        })

        if (isWork) {
            // The header is created once per fragment instance and reused; it is detached from the
            // previous ListView before being added to each new one.
            if (adHeaderView == null) {
                // Starts with one picture model built from a fixed JSON literal whose filePath is
                // empty. loadWorkAdPictureData replaces this list once the server returns at least
                // one picture with a filePath.
                adHeaderView = context?.let { WorkAdHeaderView(it) }
                adHeaderView?.setModelList(listOf(WorkAdPictureModel("{\"filePath\":\"\",\"url\":\"www.vendor.example\"}".toJSONObject())))
                adHeaderView?.bindSelectAdPicture(adHeaderViewSelectAdPictureHandle)
            }
            (adHeaderView?.parent as? ViewGroup)?.removeViewInLayout(adHeaderView)
            listView?.addHeaderView(adHeaderView)
        }
    }

    /**
     * Hands the tapped picture's url to whichever app handles ACTION_VIEW for it.
     */
    private var adHeaderViewSelectAdPictureHandle: (String)->Unit = {url->
        val uri = Uri.parse(url)
        if (uri != null) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    /**
     * Creates the adapter at most once, bound to groupSelectItemHandle for taps, then assigns it
     * to the ListView. Both onCreateView and the load callbacks call it, so whichever of the two
     * runs last puts the data on screen.
     */
    fun refreshListView() {
        if (listAdapter == null) {
            listAdapter = context?.let { WorkListAdapter(it, groupList) }
            listAdapter?.bindSelectItem(groupSelectItemHandle)
        }
        listView?.adapter = listAdapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Runs before the RESULT_OK check, so the pending count is refreshed however the task list
        // was left, including by back navigation.
        if (requestCode == REQUEST_CODE_ENTER_AUDIT_TASK) {
            auditTaskMenu?.let { loadAuditTaskNum(it) }
        }

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Each branch matches a request code that some method of this class passes to
        // startActivityForResult.
        when (requestCode) {
            REQUEST_CODE_SCAN -> {// 扫一扫
                // A new scan always starts at the first module in scanSearchModuleList.
                scanSearchIndex = 0
                val resultStr = data?.getStringExtra(WorkFragment.INTENT_EXTRA_BACK_PASS_SCAN_RESULT)
                if (resultStr != null && resultStr.count() > 0) {
                    scanSearchData(resultStr)
                } else {
                    Global.showMessage(LanguagesHelper.hintUnScannedResults)
                }
            }
            REQUEST_CODE_SCAN_CARD -> {// 拍照名片扫描
                // The dialog stays up through compression and card parsing and is dismissed on
                // each exit path below.
                var waitDialog = WaitDialog.showProgressDialog(activity, "")
                var filePath = cardFilePath?.absolutePath ?: ""// 压缩图片
                // The path returned by compressImage is what gets checked and parsed; an unset
                // cardFilePath passes an empty string.
                filePath = FileHelper.compressImage(context, filePath)
                val file = File(filePath)
                if (!file.exists()) {
                    waitDialog.dismiss()
                    Global.showMessage(LanguagesHelper.hintScanCardFailed)
                    return
                }
                // On success both the customer and contact objects must be non-null. They are kept
                // in scanCardResultData before a matching customer is searched for by name.
                CCOCRHelper.parseVisitingCard(file) { success, customerData, contactData ->// 解析拍照名片
                    waitDialog.dismiss()
                    if (success && customerData != null && contactData != null) {
                        scanCardResultData = Pair(customerData, contactData)
                        scanCardResultEvent(customerData)
                    } else {
                        Global.showMessage(LanguagesHelper.hintScanCardFailed)
                    }
                }
            }
            REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER -> {// 客户查询结果
                // The list screen returns the chosen record as a JSON string under RECORD_DATA; if
                // no record comes back, nothing happens.
                val recordStr = data?.getStringExtra("RECORD_DATA")
                val record = recordStr?.toJSONObject()
                if (record != null) {
                    // The business-card flow and the precise OCR flow open the same customer
                    // picker with this request code, so currentOperation decides which flow the
                    // pick belongs to.
                    if (currentOperation?.operationId == "precisescancard") {// 新建联系人
                        preciseScanCardOfValidateContact(record)
                        currentOperation = null
                    } else {
                        scanCardSearchCustomerResultEvent(record)
                    }
                }
            }
            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                // The camera wrote to ocrFilePath. ocrUnloadPicture returns without a message when
                // that path is empty or the file does not exist.
                ocrUnloadPicture(ocrFilePath?.absolutePath ?: "")// 上传 OCR 图片
            }
            REQUEST_CODE_OCR_ACTION_GET_CONTENT -> {
                var uri = data?.data
                if (uri != null) {
                    // The gallery returns a Uri, which PhotoHelper.saveImage turns into a local
                    // file path for the upload.
                    var filePath = PhotoHelper.saveImage(context!!, uri)
                    if (filePath != null) {
                        ocrUnloadPicture(filePath)// 上传 OCR 图片
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Shows a progress dialog, then takes one of two paths. With no network it rebuilds the menu
     * from the cached work file; otherwise it posts to workMenuUrl and rewrites that cache on
     * success. Both paths group items by groudNumber, open every group when the stored preference
     * is set, publish the raw list to ModuleHelper.menuList and fetch the pending count for a
     * my_task_wf entry.
     */
    private fun loadWorkMenuData() {
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        if (!HttpRequestHelper.checkConnectOfNetwork()) {
            waitDialog.dismiss()
            val readList = InternalStorageHelper.readWorkDataFile(context!!)
            if (readList != null && readList.isNotEmpty()) {
                val menuList = readList.map { WorkMenuModel(it) }
                // Distinct group numbers in ascending order: items in groups 3, 0, 1, 3 give [0,
                // 1, 3], and parseGroupList lays out sections in that order.
                val groupNumbers = menuList.map { it.groudNumber }.toSet().toList().sorted()
                groupList = parseGroupList(groupNumbers, menuList)
                if (SharedPreferencesHelper.getOpenWorkMenu(context!!)) {
                    groupList.forEach { it.isOpen = true }
                }
                refreshListView()
                ModuleHelper.menuList = readList
                // This local shadows the field. The field is overwritten only when an entry is
                // found, so an earlier value survives a menu that has none.
                var auditTaskMenu = menuList.firstOrNull { "my_task_wf" == it.moduleId }// 待办
                auditTaskMenu?.let { loadAuditTaskNum(it) }
                auditTaskMenu?.let { this.auditTaskMenu = it }
            } else {
                Global.showMessage("无网络")
            }
        } else {
            HttpRequestHelper.requestOfBgThreadPostAndAryResponse(UrlHelper.workMenuUrl, null) { success, dataAry->// 加载工作菜单
                waitDialog.dismiss()
                if (success) {
                    // A null array on success counts as an empty menu; it still overwrites the
                    // cache and empties the list.
                    val data = dataAry?.toJSONList() ?: listOf<JSONObject>()
                    // context may already be null when the response arrives, so each use of it in
                    // this callback is guarded with ?.let.
                    context?.let { InternalStorageHelper.saveWorkDataFile(it, data) }// 保存数据文件
                    val menuList = data.map { WorkMenuModel(it) }
                    val groupNumbers = menuList.map { it.groudNumber }.toSet().toList().sorted()
                    groupList = parseGroupList(groupNumbers, menuList)
                    if (context?.let { SharedPreferencesHelper.getOpenWorkMenu(it) } == true) {
                        groupList.forEach { it.isOpen = true }
                    }
                    refreshListView()
                    ModuleHelper.menuList = data
                    var auditTaskMenu = menuList.firstOrNull { "my_task_wf" == it.moduleId }// 待办
                    auditTaskMenu?.let { loadAuditTaskNum(it) }
                    auditTaskMenu?.let { this@WorkFragment.auditTaskMenu = it }
                } else {
                    Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                }
            }
        }
    }

    /**
     * Same cache-or-network pattern as loadWorkMenuData, but against supportMenuUrl and the
     * support cache file. Every item goes into a single untitled group with number 0 and index 0
     * instead of being split by groudNumber.
     */
    private fun loadSupportMenuData() {
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        if (!HttpRequestHelper.checkConnectOfNetwork()) {
            waitDialog.dismiss()
            val readList = InternalStorageHelper.readSupportDataFile(context!!)
            if (readList != null && readList.isNotEmpty()) {
                val menuList = readList.map { WorkMenuModel(it) }
                val menuGroupModel = WorkMenuGroupModel("", 0, 0, menuList)
                groupList = listOf(menuGroupModel)
                refreshListView()
                ModuleHelper.menuList = readList
                var auditTaskMenu = menuList.firstOrNull { "my_task_wf" == it.moduleId }// 待办
                auditTaskMenu?.let { loadAuditTaskNum(it) }
                auditTaskMenu?.let { this.auditTaskMenu = it }
            } else {
                Global.showMessage("无网络")
            }
        } else {
            HttpRequestHelper.requestOfBgThreadPostAndAryResponse(UrlHelper.supportMenuUrl, null) { success, dataAry->// 加载支持菜单
                waitDialog.dismiss()
                if (success) {
                    val data = dataAry?.toJSONList() ?: listOf<JSONObject>()
                    context?.let { InternalStorageHelper.saveSupportDataFile(it, data) }// 保存数据文件
                    val menuList = data.map { WorkMenuModel(it) }
                    val groupModel = WorkMenuGroupModel("", 0, 0, menuList)
                    groupList = listOf(groupModel)
                    refreshListView()
                    ModuleHelper.menuList = data
                    var auditTaskMenu = menuList.firstOrNull { "my_task_wf" == it.moduleId }// 待办
                    auditTaskMenu?.let { loadAuditTaskNum(it) }
                    auditTaskMenu?.let { this@WorkFragment.auditTaskMenu = it }
                } else {
                    Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                }
            }
        }
    }

    /**
     * Reads up to four pictures under the keys image1 to image4 and keeps, in key order, those
     * with a non-empty filePath. If none qualify, the header keeps its current pictures; a failed
     * request only closes the dialog.
     */
    private fun loadWorkAdPictureData() {
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.workImageUrl, null) { success, json ->
            waitDialog.dismiss()
            if (!success) return@requestOfBgThreadPost
            var modelList = mutableListOf<WorkAdPictureModel>()
            // The same build-then-filter step repeats for each of the four keys.
            var image1 = json?.parseJSONObject("image1") ?: "".toJSONObject()
            var image1Model = WorkAdPictureModel(image1)
            if (image1Model.filePath.isNotEmpty()) {
                modelList.add(image1Model)
            }
            var image2 = json?.parseJSONObject("image2") ?: "".toJSONObject()
            var image2Model = WorkAdPictureModel(image2)
            if (image2Model.filePath.isNotEmpty()) {
                modelList.add(image2Model)
            }
            var image3 = json?.parseJSONObject("image3") ?: "".toJSONObject()
            var image3Model = WorkAdPictureModel(image3)
            if (image3Model.filePath.isNotEmpty()) {
                modelList.add(image3Model)
            }
            var image4 = json?.parseJSONObject("image4") ?: "".toJSONObject()
            var image4Model = WorkAdPictureModel(image4)
            if (image4Model.filePath.isNotEmpty()) {
                modelList.add(image4Model)
            }
            if (modelList.isNotEmpty()) {
                // adHeaderView is created in initListView, so this call does nothing while it is
                // still null.
                adHeaderView?.setModelList(modelList)
            }
        }
    }

    /**
     * Requests the first page of the task module's records (10 rows, newest createTime first,
     * taskType 2) and uses only the returned total. The total is stored in the menu model's
     * recordsNum and the list is redrawn. module_id and moduleId carry the same value. The success
     * flag is not checked, so any response without a total gives 0.
     */
    private fun loadAuditTaskNum(model: WorkMenuModel) {
        val url = UrlHelper.getRecordUrl(model.moduleId)
        var params = mutableMapOf<String, Any>()
        params["start"] = 0
        params["page"] = 1
        params["limit"] = 10
        params["dir"] = "DESC"
        params["sort"] = "createTime"
        params["isExcludeEmp"] = true
        params["taskType"] = "2"
        params["module_id"] = model.moduleId
        params["moduleId"] = model.moduleId
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, json ->
            model.recordsNum = json?.parseInt("total") ?: 0
            listAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Builds one section per non-zero group number in the given order, each indexed by its
     * position in the result. All group-0 items are collected into one section appended last.
     * Example: numbers [0, 2, 5] with items in groups 5, 0, 2, 5 give (2, index 0, one item), (5,
     * index 1, two items), then (0, index 2, one item). Titles come from the first item's
     * groudTitle, and empty groups are skipped.
     */
    private fun parseGroupList(groupNumbers: List<Int>, menuList: List<WorkMenuModel>): List<WorkMenuGroupModel> {
        var result = mutableListOf<WorkMenuGroupModel>()
        var otherMenuList = mutableListOf<WorkMenuModel>() // 其它菜单
        for (groupNumber in groupNumbers) {
            var groupMenuList = mutableListOf<WorkMenuModel>()
            for (model in menuList) {
                // For group number 0 the inner loop fills otherMenuList instead, so group 0 never
                // becomes a section at its sorted position.
                if (groupNumber == 0) {
                    if (model.groudNumber == 0) {
                        otherMenuList.add(model)
                    }
                } else {
                    if (groupNumber ==  model.groudNumber) {
                        groupMenuList.add(model)
                    }
                }
            }
            if (groupMenuList.isNotEmpty()) {
                var groupModel = WorkMenuGroupModel(groupMenuList.first().groudTitle, groupNumber, result.size, groupMenuList)
                result.add(groupModel)
            }
        }
        if (otherMenuList.isNotEmpty()) {
            var otherGroupModel = WorkMenuGroupModel(otherMenuList.first().groudTitle, 0, result.size, otherMenuList)
            result.add(otherGroupModel)
        }
        return result
    }

    // 工作菜单事件处理
    private val groupSelectItemHandle: (WorkMenuModel)->Unit = {model->
        groupSelectItemEvent(model)
    }

    // 工作菜单事件
    private fun groupSelectItemEvent(model: WorkMenuModel) {
        // fastMenuType 1 routes to executeFastOperation and 2 to executeOutLinkMenu; any other
        // value falls through to the moduleId dispatch below.
        if (model.fastMenuType == 1) {
            executeFastOperation(model)
            return
        }
        if (model.fastMenuType == 2) {
            executeOutLinkMenu(model)
            return
        }
        var intent: Intent
        // Module ids with a screen of their own return early; every other id falls through to the
        // generic ListActivity2 list after the when.
        when (model.moduleId) {
            "nearby_customers" -> {// 附近客户
                intent = Intent(context, GGShowPowerViewController::class.java)
                startActivity(intent)
                return
            }
            "atd_punch" -> {// 考勤签到
                intent = Intent(context, WorkAttendanceActivity::class.java)
                intent.putExtra("ENTER_TITLE", model.title)
                startActivity(intent)
                return
            }
            "scan_card" -> {// 名片扫码
                val filePath = ExternalStorageHelper.createPhotoPath(context)
                // The path is kept in cardFilePath because onActivityResult needs it to find the
                // photo the camera wrote.
                cardFilePath = filePath
                val intentAction = PhotoHelper.goCamera(this.activity, filePath)
                if (intentAction != null) {
                    startActivityForResult(intentAction, WorkFragment.REQUEST_CODE_SCAN_CARD)
                }
                return
            }
            "atd_schedule" -> {// 排班考勤
                intent = Intent(context, SchedulingAttendanceActivity::class.java)
                startActivity(intent)
                return
            }
            "schedule" -> {// 日程
                intent = Intent(context, ScheduleActivity::class.java)
                startActivity(intent)
                return
            }
            "attendance_data" -> {// 考勤数据
                intent = Intent(context, AttendenceActivity::class.java)
                startActivity(intent)
                return
            }
            "atd_data_browse" -> {// 考勤记录
                intent = Intent(context, ClockInBrowseActivity::class.java)
                intent.putExtra("ENTER_TITLE", model.title)
                startActivity(intent)
                return
            }
            "scan" -> {// 扫一扫
                intent = Intent(context, CaptureActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_SCAN)
                return
            }
            "outsite_record" -> {// 外勤记录
                intent = Intent(context, OutsideRecordActivity::class.java)
                intent.putExtra("ENTER_TITLE", model.title)
                startActivity(intent)
                return
            }
            "my_task_wf" -> {// 待办
                intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", model.moduleId)
                // The view id is built from the module id converted by getSmallHumpModuleId plus
                // the suffix Mlist.
                intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(model.moduleId) + "Mlist")
                intent.putExtra("ENTER_TITLE", model.title)
                intent.putExtra("MENU_ID", model.id)
                // Started for result so onActivityResult can reload the pending count, whatever
                // the result code.
                startActivityForResult(intent, REQUEST_CODE_ENTER_AUDIT_TASK)
                return
            }
            "my_pick" -> {// 我的领单
                var moduleId: String
                var viewId: String
                // The install task wins when both are available. With neither, a message is shown
                // and nothing opens.
                if (ModuleHelper.existInstallTask || ModuleHelper.existRepairTask) {
                    if (ModuleHelper.existInstallTask) {// 具有安装任务权限
                        moduleId = "installTask"
                        viewId = "installTaskMList"
                    } else {// 具有维修任务权限
                        moduleId = "repairTask"
                        viewId = "repairtaskmlist"
                    }
                } else {
                    Global.showMessage(LanguagesHelper.hintNoOrderTakingPower)
                    return
                }
                intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("ENTER_TITLE", model.title)
                intent.putExtra("MENU_ID", model.id)
                intent.putExtra("IS_MY_PICK", true)
                startActivity(intent)
                return
            }
            "outsite_record_card" -> {// 外勤打卡
                intent = Intent(context, OutworkerClockInActivity::class.java)
                intent.putExtra("ENTER_TITLE", model.title)
                startActivity(intent)
                return
            }
            "real_time_trajectory" -> {// 实时轨迹
                intent = Intent(context, EmpLocusActivity::class.java)
                startActivity(intent)
                return
            }
        }
        intent = Intent(context, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", model.moduleId)
        // plan_summary uses a fixed day view id instead of the derived one.
        if (model.moduleId == "plan_summary") {// 日志
            intent.putExtra("VIEW_ID", "plansummarymlistday")
        } else {
            intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(model.moduleId) + "Mlist")
        }
        intent.putExtra("ENTER_TITLE", model.title)
        intent.putExtra("MENU_ID", model.id)
        startActivity(intent)
    }

    // 执行快捷操作
    private fun executeFastOperation(model: WorkMenuModel) {
        // Both ids come from the menu configuration and must be non-empty before the module is
        // fetched.
        if (model.moduleId.isEmpty() || model.operationId.isEmpty()) {
            Global.showMessage(LanguagesHelper.errorFastOperationConfigureError)// 快捷菜单操作配置错误
            return
        }

        var waitDialog = WaitDialog.showProgressDialog(context, "")
        // getModule delivers the module model through a callback; the operation is then looked up
        // by operationId and dispatched by type.
        ModuleHelper.getModule(context!!, model.moduleId) {module ->
            waitDialog.dismiss()

            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val operation = module.getOperationModel(model.operationId)
            if (operation == null) {
                Global.showMessage(LanguagesHelper.hintOperationNotConfigure)
                return@getModule
            }

            // The first two branches require the operation to be enabled for mobile and not
            // auto-disabled. The precisescancard and visitschedule branches check only the
            // operation and module ids. Clearing ocrInitValues stops an earlier OCR result from
            // prefilling a plain new form.
            if (!operation.autoDisabled && operation.enableMobile && operation.optType == OperationModel.OperationType.ADD) {// 新建
                ocrInitValues = null
                executeOperationOfCustomAdd(operation, module, model)
            } else if (!operation.autoDisabled && operation.enableMobile && operation.optType == OperationModel.OperationType.OCR) {// ocr扫描
                executeOperationOfCustomOCR(operation, model)
            } else if (operation.operationId == "precisescancard" && model.moduleId == "customer") {// 联系人精确扫描名片
                executeOperationOfCustomOCR(operation, model)// 客户新建联系人
            } else if (operation.operationId == "visitschedule" && model.moduleId == "customer_follow") {// 面向客户计划
                executeOperationOfVisitSchedule(operation)
            } else {
                Global.showMessage(LanguagesHelper.hintFastOperationMustBeCustomAdded)
            }
        }
    }

    // 外链菜单执行
    private fun executeOutLinkMenu(model: WorkMenuModel) {
        // Fills values into the configured link and opens it in WebViewActivity. Each literal
        // authToken becomes authToken= followed by the session token, so a link ending ?authToken
        // gains the token. Each {moduleId} becomes the menu's module id.
        val outUrl = model.mobileSkipUrl
        if (outUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)// 外链菜单的连接没有配置
            return
        }
        var url = outUrl
        if (url.contains("authToken")) {// authToken 替换处理
            url = url.replace("authToken", "authToken=" + LoginHelper.accountModel.authToken)
        }
        if (url.contains("{moduleId}")) {// {moduleId} 替换处理
            url = url.replace("{moduleId}", model.moduleId)
        }

        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)
        startActivity(intent)
    }

    // 「新建」操作执行
    private fun executeOperationOfCustomAdd(operationModel: OperationModel, moduleModel: ModuleModel, menuModel: WorkMenuModel) {
        // The default view id is the converted module id plus madd. A non-empty viewViewId on the
        // operation overrides it, and the module must declare the chosen view.
        var viewId = ModuleHelper.getSmallHumpModuleId(moduleModel.moduleId) + "madd"
        if (operationModel.viewViewId.count() > 0) {
            viewId = operationModel.viewViewId
        }
        if (!moduleModel.containsView(viewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        var initValues: JSONObject? = null// 新建表单数据注入
        // Cloned and then cleared, so an OCR result prefills exactly one form and later adds start
        // empty.
        ocrInitValues?.let {
            initValues = it.clone()
            ocrInitValues = null
        }
        val intent = Intent(context, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleModel.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        // In this class, 1 is passed for every new-record form and 2 for the customer edit form.
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("FORM_VALUES", initValues?.toString() ?: "")
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        intent.putExtra("ENTER_MENU_TEXT", menuModel.title)
        // ENTER_URL is set only when the operation has its own submit URL.
        if (operationModel.submitUrl.count() > 0) {
            intent.putExtra("ENTER_URL", UrlHelper.getNormalUrl(operationModel.submitUrl))
        }
        startActivity(intent)
    }

    // 「OCR扫描」操作执行
    private fun executeOperationOfCustomOCR(operationModel: OperationModel, menuModel: WorkMenuModel) {
        // Offers camera or gallery. currentMenu and currentOperation are stored only when the
        // helper returns an intent, so dismissing the sheet leaves them as they were.
        val dialog = ActionSheetDialog2(context!!)
        dialog.addAction(LanguagesHelper.sheetCamera) {
            val filePath = ExternalStorageHelper.createPhotoPath(context)
            ocrFilePath = filePath
            val intent = PhotoHelper.goCamera(activity, filePath)
            if (intent != null) {
                currentMenu = menuModel
                currentOperation = operationModel
                startActivityForResult(intent, WorkFragment.REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        dialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val intent = PhotoHelper.goAlbum(activity)
            if (intent != null) {
                currentMenu = menuModel
                currentOperation = operationModel
                startActivityForResult(intent, WorkFragment.REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        dialog.show()
    }

    // 「面向客户计划」操作执行
    private fun executeOperationOfVisitSchedule(operationModel: OperationModel) {
        var intent = Intent(context, Schedule2Activity::class.java)
        intent.putExtra("SCHEDULE_TYPE", 3)
        intent.putExtra("ENTER_TITLE", operationModel.text)
        startActivity(intent)
    }

    // 扫一扫之后查询数据
    private fun scanSearchData(data: String) {
        // Queries the module at scanSearchIndex for the scanned code under encyDeviceNo. A hit
        // opens that module's list filtered by the same code; a miss advances the index and calls
        // this method again from the callback. Example: no hit in repair_task and one in
        // maintain_task opens the maintain_task list after two requests. No hits in all three
        // modules shows the no-result message after the third.
        var index = scanSearchIndex
        if (index >= scanSearchModuleList.count()) {
            Global.showMessage(LanguagesHelper.hintNoResultWasQuerying)
            return
        }

        var moduleId = scanSearchModuleList[index]
        val params = mapOf("encyDeviceNo" to data)
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        StoreHelper.loadData(moduleId, params) { success, json ->
            waitDialog.dismiss()
            if ((json?.parseInt("total") ?: 0) > 0) {// 搜索正常处理
                // The suffix here is lowercase mlist, unlike the Mlist used by the menu dispatch.
                var viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mlist"
                var intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("ENTER_SEARCH_PARAMETERS", JSONObject().put("encyDeviceNo", data).toString())
                startActivity(intent)
            } else {// 继续搜索
                scanSearchIndex ++
                scanSearchData(data)
            }
        }
    }

    // 名片扫描处理
    fun scanCardResultEvent(customerData: JSONObject) {
        // Searches customers by the name read from the card. Any match opens a single-select
        // similar-customer list, whose pick returns with REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER.
        // With no match, the add-customer form opens prefilled with the card's customer fields.
        var name = customerData.parseString("name")
        var params = mutableMapOf<String, Any>()
        params["searchValue"] = name
        params["isExcludeEmp"] = true
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        StoreHelper.loadData("customer", params) { success, json ->// 查询相似客户
            waitDialog.dismiss()
            if ((json?.parseInt("total") ?: 0) > 0) {
                var intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")// 客户
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)// 相似客户列表
                // The list repeats the same search because it receives these request params as
                // JSON.
                intent.putExtra("ENTER_SEARCH_PARAMETERS", params.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)// 单选模式
                startActivityForResult(intent, REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER)
            } else {
                scanCardAddCustomerEvent(customerData)// 新建客户
            }
        }
    }

    // 名片扫描查询的客户信息处理
    private fun scanCardSearchCustomerResultEvent(customerData: JSONObject) {
        // owner.id is compared with the signed-in account id. Only the owner is offered update
        // customer and add customer; add contact is offered in every case.
        val isOwner = customerData.parseInt("owner.id") == LoginHelper.accountModel.id
        val dialog = ActionSheetDialog2(context!!)
        if (isOwner) {// 当前用户「我的客户」可选「更新客户」，「新建客户」
            dialog.addAction(LanguagesHelper.sheetUpdateCustomer) {// 更新客户
                val customer = customerData
                // customer refers to the same object as customerData, so card fields overwrite
                // same-named fields of the picked record while its other fields stay, before the
                // edit form opens.
                scanCardResultData?.first?.toMap()?.forEach {
                    customer.putAny(it.key, it.value)
                }
                scanCardUpdateCustomerEvent(customer)
            }
            dialog.addAction(LanguagesHelper.sheetAddCustomer) {// 新建客户
                var customer = scanCardResultData?.first ?: JSONObject()
                scanCardAddCustomerEvent(customer)
            }
        }
        dialog.addAction(LanguagesHelper.sheetAddContact) {// 新建联系人
            var contact = scanCardResultData?.second ?: JSONObject()
            // The card's contact fields are linked to the picked customer through customer.id and
            // customer.name.
            contact.putAny("customer.id", customerData.parseString("id"))
            contact.putAny("customer.name", customerData.parseString("name"))
            scanCardAddContactEvent(contact)
        }
        dialog.show()
    }

    // 更新客户信息
    private fun scanCardUpdateCustomerEvent(customerData: JSONObject) {
        // The three scanCard events share one shape: load a module, require a fixed view, then
        // open FormActivity with the JSON as FORM_VALUES. The update uses customermedit with type
        // 2; the adds use customermadd or contactmadd with type 1.
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(context!!, "customer") { module ->
            waitDialog.dismiss()

            var viewId = "customermedit"
            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            if (!module.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            var intent = Intent(context, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "customer")
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", customerData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 2)
            intent.putExtra("ENTER_MENU_TEXT", "名片扫描")
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")
            startActivity(intent)
        }
    }

    // 新建客户
    private fun scanCardAddCustomerEvent(customerData: JSONObject) {
        // Reached both when no similar customer exists and from the owner's add-customer choice.
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(context!!, "customer") { module ->
            waitDialog.dismiss()

            var viewId = "customermadd"
            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            if (!module.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            var intent = Intent(context, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "customer")
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", customerData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", "名片扫描")
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")
            startActivity(intent)
        }
    }

    // 新建联系人
    private fun scanCardAddContactEvent(contactData: JSONObject) {
        // contactmadd must be declared by the contact module, which is checked after the module
        // loads.
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(context!!, "contact") { module ->
            waitDialog.dismiss()

            var viewId = "contactmadd"
            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            if (!module.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            var intent = Intent(context, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "contact")
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", contactData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", "名片扫描")
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")
            startActivity(intent)
        }
    }

    /**
     * Uploads the image. When both the request and the body's success flag succeed, it builds a
     * file descriptor for the OCR parse: id joins the account id, the current epoch milliseconds
     * and 01 with hyphens, so account 42 gives 42-<millis>-01. name is the server file name and
     * orgName the original name.
     */
    private fun ocrUnloadPicture(filePath: String) {// 图片上传，并解析
        // An empty path or a missing file ends the flow without a message.
        if (filePath.isEmpty() || !File(filePath).exists()) {
            return
        }
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.uploadImage(context!!, filePath) {success, json ->// OCR 图片上传
            waitDialog.dismiss()

            if (success && json?.parseBoolean("success") == true) {
                var fileData = JSONObject()
                fileData.putAnyOfCrude("id", LoginHelper.accountModel.id.toString() + "-" + Date().time + "-01")
                fileData.putAnyOfCrude("name", json.parseString("serverFile"))
                fileData.putAnyOfCrude("orgName", json.parseString("orgName"))
                ocrParsePicture(fileData)// 图片解析
            } else {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)// 文件上传失败
                currentOperation = null
            }
        }
    }

    private fun ocrParsePicture(fileData: JSONObject) {// 图片解析
        // Needs currentOperation, currentMenu and an already loaded module model from the
        // synchronous getModule, and returns with no message if any of them is absent.
        val operationModel = currentOperation ?: return
        val menuModel = currentMenu ?: return
        val moduleModel = ModuleHelper.getModule(menuModel.moduleId) ?: return

        val url = UrlHelper.ocrParseUrl
        var params = mutableMapOf<String, Any>()
        params["ocrType"] = operationModel.ocrType
        // A Kotlin list's toString wraps the JSON text in brackets, so the parse request carries a
        // one-element array string like [{...}].
        params["ocrFile"] = listOf(fileData).toString()
        var waitDialog = WaitDialog.showProgressDialog(context, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, json ->
            waitDialog.dismiss()

            if (success && json?.parseBoolean("success") == true) {
                // The parsed data is cloned and merged with values derived from the operation's
                // init conditions. The result is stored in ocrInitValues for the form or for the
                // contact checks.
                var record = json.parseJSONObject("data").clone()
                var initValues = operationModel.parseInitConditionsToInitValues(JSONObject(), record)
                initValues?.let { record.addAll(it) }
                ocrInitValues = record
                // The precisescancard path leaves currentOperation set because the customer search
                // may still need it; the plain add clears it after opening the form.
                if (operationModel.operationId == "precisescancard") {// 联系人精确扫描名片
                    preciseScanCardOfSearchCustomer(record)
                } else {
                    executeOperationOfCustomAdd(operationModel, moduleModel, menuModel)
                    currentOperation = null
                }
            } else {
                Global.showMessage(LanguagesHelper.errorParsePictureFailure)// 解析图片错误
                currentOperation = null
            }
        }
    }

    // 「联系人精确扫描」查询客户
    private fun preciseScanCardOfSearchCustomer(ocrInitValues: JSONObject) {
        // Looks up customers in the user's branch whose name matches the OCR name
        // case-insensitively (ilike), then branches on the total. 0 opens the add form from the
        // stored operation. 1 moves on to contact validation with that customer. More than 1 opens
        // a single-select list whose pick returns through onActivityResult. The last two cases
        // require contact module permission.
        val customerName = ocrInitValues.parseString("name")
        var params = mutableMapOf<String, Any>()
        params["searchCondition"] = JSONArray().put(JSONObject()
                .put("searchFieldName", "name")
                .put("searchFieldOperation", "ilike")
                .put("searchFieldValue", customerName)
                .put("dbType", "java.lang.String")).toString()
        params["isExcludeEmp"] = true
        params["branch"] = LoginHelper.accountModel.branchId
        val waitDialog = WaitDialog.showProgressDialog(context, "")
        StoreHelper.loadData("customer", params) { success, json ->// 查询客户
            waitDialog.dismiss()

            // A failed request has no total and is treated like 0, which opens the add form.
            val total = json?.parseInt("total") ?: 0
            if (total == 0) {// 无此客户, 执行新建
                val operationModel = currentOperation
                val menuModel = currentMenu
                val moduleModel = ModuleHelper.getModule(menuModel?.moduleId ?: "")
                if (operationModel != null && menuModel != null && moduleModel != null) {
                    executeOperationOfCustomAdd(operationModel, moduleModel, menuModel)
                    currentOperation = null
                }
                return@loadData
            }
            if (total == 1) {// 查到一个相应客户, 验证权限, 处理后续业务
                // Cleared here because the single-match path no longer needs the stored operation;
                // it fetches precisescancard from the customer module again later.
                currentOperation = null
                if (!ModuleHelper.existContact) {// 是否有联系人模块权限
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)// 客户已经存在
                    return@loadData
                }
                val customerArray = json?.parseJSONArray("data") ?: JSONArray()
                val customerData = customerArray.toJSONList().getOrNull(0)
                if (customerData != null) {// 添加联系人用户
                    preciseScanCardOfValidateContact(customerData)
                }
                return@loadData
            }
            // currentOperation stays set, so onActivityResult routes the pick to
            // preciseScanCardOfValidateContact.
            if (total > 1) {// 客户信息存在多条, 列表展示, 单选处理
                if (!ModuleHelper.existContact) {// 是否有联系人模块权限
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)// 客户已经存在
                    return@loadData
                }
                val intent = Intent(context, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)
                intent.putExtra("ENTER_SEARCH_PARAMETERS", params.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)
                startActivityForResult(intent, REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER)
                return@loadData
            }
        }
    }

    // 「联系人精确扫描」验证客户和联系人
    private fun preciseScanCardOfValidateContact(customerData: JSONObject) {
        // Proceeds only for customers owned by the signed-in user, then checks whether this
        // customer already has a contact with the OCR mobile1 number. An existing contact ends the
        // flow with no message. Otherwise the customer module's precisescancard operation opens a
        // new contact form, prefilled with the OCR data plus the customer link.
        if (customerData.parseInt("owner.id") != LoginHelper.accountModel.id) {// 判断当前责任人
            Global.showMessage(LanguagesHelper.hintCustomerOwnerValidate)
            return
        }

        // mobile1 is read from ocrInitValues under contact.mobile1, the record stored by
        // ocrParsePicture.
        val mobile = ocrInitValues?.parseString("contact.mobile1") ?: ""
        var params = mutableMapOf<String, Any>()
        params["searchCondition"] = JSONArray().put(JSONObject()
                .put("searchFieldName", "mobile1")
                .put("searchFieldOperation", "eq")
                .put("searchFieldValue", mobile)
                .put("dbType", "java.lang.String")).toString()
        params["customer"] = customerData.parseInt("id")
        params["isExcludeEmp"] = true
        // 联系人验证
        val waitDialog = WaitDialog.showProgressDialog(context, "")
        StoreHelper.loadData("contact", params) { success, json ->
            waitDialog.dismiss()
            if ((json?.parseInt("total") ?: 0) > 0) {// 联系人已存在
                return@loadData
            }
            val operation = ModuleHelper.getModule("customer")?.getOperationModel("precisescancard") ?: return@loadData
            // Cloned so that adding the customer fields leaves ocrInitValues unchanged.
            val initValues = ocrInitValues?.clone() ?: JSONObject()
            initValues.putAny("customer.id", customerData.parseString("id"))
            initValues.putAny("customer.name", customerData.parseString("name"))
            preciseScanCardOfInsertContact(operation, initValues)
        }
    }

    // 「联系人精确扫描」新建联系人
    internal fun preciseScanCardOfInsertContact(operation: OperationModel, initValues: JSONObject?) {
        // Requires the contact module to be loaded already and returns with no message otherwise.
        // A null initValues or an empty submitUrl becomes an empty-string extra.
        val module = ModuleHelper.getModule("contact")
        if (module == null) return

        var viewId: String
        if (operation.viewViewId.isEmpty()) {
            // The capitalisation contactMAdd differs from the contactmadd used in
            // scanCardAddContactEvent; containsView decides whether it matches.
            viewId = "contactMAdd"
        } else {
            viewId = operation.viewViewId
        }
        if (!module.containsView(viewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)// 视图没有配置
            return
        }

        var values: String
        var url: String
        if (initValues != null) {
            values = initValues.toString()
        } else {
            values = ""
        }
        if (operation.submitUrl.isEmpty()) {
            url = ""
        } else {
            url = UrlHelper.getNormalUrl(operation.submitUrl)
        }
        val intent = Intent(context, FormActivity::class.java)
        intent.putExtra("MODULE_ID", "contact")
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", values)
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", "扫名片")
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivity(intent)
    }

    /**
     * Codes 301 to 306 are each used by one startActivityForResult call in this class and matched
     * in onActivityResult.
     */
    companion object {
        const val REQUEST_CODE_SCAN = 301// 扫一扫请求码
        const val REQUEST_CODE_SCAN_CARD = 302// 拍照名片扫描
        const val REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER = 303// 查询客户
        const val REQUEST_CODE_ENTER_AUDIT_TASK = 304// 进入任务(获取待办数)
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 305// OCR 拍照扫描
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 306// OCR 相册图片获取

        /**
         * CaptureActivity returns the decoded text under this key.
         */
        const val INTENT_EXTRA_BACK_PASS_SCAN_RESULT = "result"// 扫一扫返回结果的key
    }
}
