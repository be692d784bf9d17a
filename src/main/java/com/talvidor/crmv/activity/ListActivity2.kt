package com.talvidor.crmv.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.DatabaseUtils
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.zxing.activity.CaptureActivity
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.snail.swipemenulistview.SwipeMenuCreator
import com.snail.swipemenulistview.SwipeMenuItem
import com.snail.swipemenulistview.SwipeMenuListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.BadgerManager
import com.talvidor.crmv.helper.CCOCRHelper
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.NotifyHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.receivers.NetStatusReceiver
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.viewModels.FilterItemChooseModel
import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel
import com.talvidor.crmv.viewModels.FilterItemNumberModel
import com.talvidor.crmv.viewModels.FilterItemTextModel
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.viewModels.ListSearchItemModel
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListEmptyView
import com.talvidor.crmv.views.ListFilterView
import com.talvidor.crmv.views.ListListHeaderView
import com.talvidor.crmv.views.ListMyPickHeaderView
import com.talvidor.crmv.views.ListQuickSwitchView
import com.talvidor.crmv.views.ListQuickSwitchView.QuickSwitchModel
import com.talvidor.crmv.views.ListSearchOperationBar
import com.talvidor.crmv.views.ListSearchView
import com.talvidor.crmv.views.MyRefreshHeader
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.OperationView.OperationViewModel
import com.talvidor.crmv.views.PayMoneyCodeView
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import java.io.File
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 列表
 *
 */
@SuppressLint("CutPasteId", "ResourceType")
class ListActivity2: Activity() {

    // 状态

    private var ids: List<String> = listOf()
    /**
     * Set only inside the initModule callback, so it is null until the module has loaded; several
     * methods (onActivityResult, updateRowData, leftSwipeOperationUpdateMethod) use !! on it and
     * need that load to have finished.
     */
    internal var moduleModel: ModuleModel? = null
    /**
     * Set from the MODULE_ID extra and replaced by the my-pick task switch and the customer share
     * switch, each of which then calls initModule so every panel is rebuilt for the new module.
     */
    internal var moduleId = ""
    /**
     * Looked up from moduleModel by viewId; supplies the field set, quick-switch buttons, mark
     * sets, sort settings, records URL and the row color and row view rules.
     */
    internal var viewModel: ViewModel? = null
    /**
     * initModule settles this: a menu's mobileViewId wins, then the VIEW_ID extra, then the module
     * id in small hump form plus "mlist". It is also the key for isOfflineView and the local table
     * name.
     */
    internal var viewId = ""
    /**
     * Chosen in initModule as the module menu whose id equals menuId, or replaced by the menu
     * switch; its operationIds, dictFields, rule and flags narrow operations, filters and request
     * parameters.
     */
    internal var menuModel: MenuModel? = null
    private var menuId = ""
    /**
     * My-pick mode hides the search bar and quick switch, shows the install/repair task header,
     * adds myConfirm=true to each request and restricts operations to pick ones.
     */
    private var isMyPick = false
    /**
     * Title from the caller; when empty, repeatTitleView falls back to the view's own title.
     */
    internal var enterTitle = ""
    /**
     * When not empty, loadStoreData posts to this URL instead of the view's recordsUrl; the
     * my_task_wf quick switch sets it for the history tab and clears it for the others.
     */
    private var enterUrl = ""
    /**
     * Merged into the request map after every other source, so a key here overrides the same key
     * from menus, search, quick switch or scan.
     */
    private var enterSearchParameters: Map<String, Any> = mapOf()
    /**
     * Appended to searchCondition after the menu rule, search and filter conditions.
     */
    private var enterSearchConditions: List<Any> = listOf()
    /**
     * Ids of records the caller had already chosen; refreshList marks rows with these ids selected
     * and adds their indices to qualifiedRowsSet.
     */
    private var enterSelectValues: List<String> = listOf()
    /**
     * Text of the synthetic multi-select operation built in initBatchOperationView when selectType
     * is 2.
     */
    private var enterFieldLabel = ""
    /**
     * Extra initial values merged into new-record forms from add, scan-card and contact flows.
     */
    private var enterInitValues: JSONObject? = null
    /**
     * Built from the ENTER_PERIGON_ITEM extra; its operationIds intersect the menu or view
     * operations and its view ids override the detail screen views.
     */
    private var enterPerigonItemModel: PerigonItemModel? = null
    /**
     * 0 browses and opens details, 1 returns the tapped record to the caller, 2 shows check boxes
     * for multi-select; operationBatchMethod sets 2 and closeBatchOperationView sets 0 again.
     */
    private var selectType: Int = 0
    /**
     * Camera target file for OCR capture; onActivityResult reads it back for
     * REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE.
     */
    private var ocrFilePath: File? = null
    /**
     * Camera target file for card scanning, compressed and parsed when REQUEST_CODE_SCAN_CARD
     * returns.
     */
    private var cardFilePath: File? = null
    /**
     * One-shot request parameters from a barcode scan: getSearchParameters merges them and sets
     * this back to null, so only the next request carries the scanned code.
     */
    private var scanParameters: Map<String, Any>? = null
    /**
     * Parameters of the selected quick-switch button, merged into each request until another
     * button is chosen or initQuickSwitchView resets them.
     */
    private var quickSwitchParameters: Map<String, Any>? = null
    /*** 表格全维度跳转,参数*/
    private var switchModuleParameters: Map<String, Any>? = null


    /**
     * Registered in onCreate only when an offline module exists, and unregistered in onDestroy
     * when set.
     */
    private var netStatusReceiver: NetStatusReceiver? = null


    // 视图

    internal var listRefreshLayout: SmartRefreshLayout? = null
    /**
     * Null until initInjectViews finds them (or when the layout lacks them); every use is a safe call.
     */
    private var titleView: CustomTitleView? = null
    private var listView: SwipeMenuListView? = null
    private var searchOperationBar: ListSearchOperationBar? = null

    /**
     * Search panel whose items come from initSearchView; its search callback replaces
     * queryParameters and queryConditions.
     */
    internal var searchView: ListSearchView? = null
    private var quickSwitchView: ListQuickSwitchView? = null
    /**
     * Field filter panel; a confirm stores its conditions in filterSearchConditions and reloads.
     */
    internal var filterView: ListFilterView? = null
    /**
     * Panel for attaching marks to records chosen with the batchlabel operation.
     */
    private var addMarkFilterView: ListFilterView? = null
    /**
     * Panel for filtering the list by marks; its confirm fills markFilterSearchConditions.
     */
    private var markFilterView: ListFilterView? = null
    /**
     * Drop-down under the title for switching menus, or between the customer and shared-customer
     * lists.
     */
    private var menuSwitchView: ListQuickSwitchView? = null
    /**
     * Panel listing the operations from operationList; a pick goes to
     * operationViewDidSelectItemHandle.
     */
    private var operationView: OperationView? = null
    private var datePickerView: CustomDatePickerView? = null
    /**
     * Shows the payment code image fetched for the "ysb" swipe operation.
     */
    private var codeBarView: PayMoneyCodeView? = null

    // 列表视图

    private var listHeaderView: ListListHeaderView? = null
    /**
     * Rebuilt by refreshList on page 1 and given the new model list on later pages; also updated
     * row by row for selection and edits.
     */
    private var listAdapter: ListListAdapter? = null
    /**
     * Shown when the first page is empty and offers add-type operations.
     */
    private var emptyView: ListEmptyView? = null

    // 批量操作视图

    /*** 批量操作view*/
    private var batchOperationView: BatchOperationView? = null

    // 数据

    internal val storeModel = StoreModel()
    /**
     * Operations offered in the title menu; recomputed whenever the module, view, menu or
     * quick-switch tab changes, and an empty list hides the title's right icon.
     */
    private var operationList: List<OperationModel> = listOf()
    /*** 记录当前操作model*/
    private var currentOperation: OperationModel? = null
    /**
     * One-based page counter: the refresh listener sets 1 and load-more adds 1 before loading;
     * getSearchParameters turns it into start=(page-1)*10, so page 3 requests rows 20 to 29.
     */
    private var page = 1
    /**
     * Only reset in initSearchView.
     */
    private var queryString = ""
    /**
     * Plain parameters from the global search item, cleared at the start of each search.
     */
    private val queryParameters = mutableMapOf<String, Any>()
    /**
     * JSON conditions from a field search item, cleared at the start of each search.
     */
    private val queryConditions = mutableListOf<Any>()
    /**
     * Row whose left-swipe OCR operation is waiting for the photo, so ocrParsePicture can open the
     * insert form for that row.
     */
    private var leftSwipeRecord: JSONObject? = null
    /**
     * Header with install and repair task tabs, shown only in my-pick mode when both task modules
     * exist.
     */
    private var myPickHeaderView: ListMyPickHeaderView? = null
    /**
     * Conditions from the last filter confirm; initFilterView resets it when the view changes.
     */
    private var filterSearchConditions: List<Any> = listOf()
    /**
     * Mark values from the mark filter; sent as searchLabelCondition text when not empty.
     */
    private var markFilterSearchConditions: MutableList<String> = mutableListOf()
    /*** 当前批量操作状态下已选择的所有行*/
    private val selectedRowsSet = mutableSetOf<Int>()
    /*** 当前批量操作状态下已选中并且条件判断通过的所有行*/
    private val qualifiedRowsSet = mutableSetOf<Int>()
    /*** OCR 初始化值*/
    internal var ocrInitValues: JSONObject? = null
    /**
     * Customer and contact values parsed from a scanned card, used once the user picks or skips a
     * matching customer.
     */
    internal var scanCardResultData: Pair<JSONObject, JSONObject>? = null
    /*** 每条记录也有可能配置了可操作按钮*/
    private var filterOperationIds: List<String> = listOf()
    /**
     * Indices of rows whose content is expanded in the FOUR_ITEM style, kept so refreshList can
     * restore them.
     */
    private var showContentSet = mutableSetOf<Int>()
    /*** 记录显示详情页的索引*/
    private var showRowIndex: Int? = null

    // 回调

    private val titleViewBackHandle = {
        onBackPressed()
    }

    //title 切换 菜单按钮
    private val titleViewTitleChangeHandle =  fun(selected: Boolean) {
        // Opening the menu drop-down closes the quick switch and filter panels and resets the
        // search bar, so one panel is open at a time.
        menuSwitchView?.visibility = if (selected) View.VISIBLE else View.GONE

        if (selected) {
            quickSwitchView?.visibility = View.GONE
            filterView?.visibility = View.GONE
            this.searchOperationBar?.resetView()
        }

    }

    /**
     * The operation panel replaces any open drop-down or filter panel.
     */
    private val titleViewRightHandle = fun() {
        operationView?.visibility = View.VISIBLE
        menuSwitchView?.visibility = View.GONE
        quickSwitchView?.visibility = View.GONE
        filterView?.visibility = View.GONE

        this.searchOperationBar?.resetView()

    }

    /// selectListMultiField 点击返回按钮  退出, 而不是退出多选
    private val batchOperationViewCancelHandle = fun(){
        // In caller-driven multi-select mode there is no normal list to go back to, so cancel
        // leaves the screen instead of only closing batch mode.
        if (this.currentOperation?.operationId == "selectListMultiField"){
            this.onBackPressed()
        } else {
            this.closeBatchOperationView()
        }
    }

    /**
     * Collects the qualified rows in ascending index order and dispatches on the current operation
     * id; indices past the end of dataList (for example after a refresh shrank the list) are
     * dropped.
     */
    private val batchOperationViewConfirmHandle: () -> Unit = lit@ {
        //取出 选中行的record
        val records = qualifiedRowsSet.sorted().mapNotNull { row ->
            if (storeModel.dataList.size > row) storeModel.dataList[row] else null
        }

        if (records.isEmpty()) {
            // The hint differs: in multi-select field mode nothing was picked, in batch mode no
            // picked row passed the operation's condition.
            Global.showMessage(if(currentOperation?.operationId == "selectListMultiField") LanguagesHelper.hintPleaseSelectRecord else LanguagesHelper.hintNoRecordOfOperatingConditions)
            return@lit
        }
        // Without a current operation there is nothing to dispatch, so the confirm does nothing.
        val operation = currentOperation ?: return@lit
        when(operation.operationId){
            "delete" -> batchOperationDeleteMethod(operation, records)
            "toRead" -> batchOperationToReadMethod(operation, records)
            "completeTask" -> batchOperationCompleteTaskMethod(operation, records)
            "financeincomekn" -> batchOperationSKMethod(operation, records)
            "fare" -> batchOperationFareMethod(operation, records)
            "createfareclaims" -> batchOperationCreateFareClaimsMethod(operation, records)
            "transfer" -> batchOperationTransferMethod(operation, records)
            "claimTask" -> batchOperationConfirmUpdateMethod(operation, records)
            "selectListMultiField" -> batchOperationSelectListMultiFieldMethod(operation, records)
            "sign", "signout", "depart", "reach" -> batchOperationOutsideRecordMethod(operation, records)
            "fetch" -> batchOperationConfirmUpdateMethod(operation, records)
            else -> {
                // Operations with other ids fall back on their type: UPDATE opens the batch edit
                // form, CONFIRM (or batchlabel) asks for confirmation, and any other type does
                // nothing.
                if (operation.optType == OperationModel.OperationType.UPDATE){
                    batchOperationModifyMethod(operation, records)
                } else if (operation.optType == OperationModel.OperationType.CONFIRM || operation.operationId == "batchlabel") {
                    batchOperationConfirmUpdateMethod(operation, records)
                }
            }
        }



    }

    private val searchOperationBarSearchHandle = fun(){
        // Opening the search panel closes the switch, filter and mark panels.
        searchView?.showView()

        quickSwitchView?.visibility = View.GONE
        filterView?.visibility = View.GONE
        markFilterView?.visibility = View.GONE
    }

    private val searchOperationBarSwitchHandle = fun(selected: Boolean){
        // The switch, filter and mark panels exclude each other: selecting one hides the other
        // two.
        quickSwitchView?.visibility = if (selected) View.VISIBLE else View.GONE
        if (selected) filterView?.visibility = View.GONE
        if (selected) markFilterView?.visibility = View.GONE
    }

    private val searchOperationBarFilterHandle = fun(selected: Boolean){
        filterView?.visibility = if (selected) View.VISIBLE else View.GONE
        // Closing the filter without confirming calls resetEvent on the panel.
        if (!selected) filterView?.resetEvent()
        if (selected) quickSwitchView?.visibility = View.GONE
        if (selected) markFilterView?.visibility = View.GONE
    }

    private val searchOperationBarMarkFilterHandle = fun(selected: Boolean){
        markFilterView?.visibility = if (selected) View.VISIBLE else View.GONE
        // Same rule as the field filter, for the mark panel.
        if (!selected) markFilterView?.resetEvent()
        if (selected) quickSwitchView?.visibility = View.GONE
        if (selected) filterView?.visibility = View.GONE
    }

    private val myPickHeaderViewChangeTaskHandle = fun (taskId: String){
        // Switching between install and repair tasks changes the module, derives its list view id
        // and rebuilds everything through initModule.
        this.moduleId = taskId
        this.viewId = "${ModuleHelper.getSmallHumpModuleId(taskId)}MList"
        initModule()
    }

    private val searchViewSearchHandle = fun(search: ListSearchItemModel){

        queryParameters.clear()
        queryConditions.clear()

        // Offline views cannot send conditions to a server, so the typed text is matched against
        // the local table's key column instead and no refresh is started.
        if (isOfflineView()){
            loadStoreDataFormSqliteSearch(search.valueText)
        } else {
            //查询 第一个字段
            if (search.name == "searchValue") {
                // "searchValue" is the global fuzzy item added first in initSearchView; it is sent
                // as a plain parameter, not as a condition.
                queryParameters["searchValue"] = search.valueText
            } else {

                var dbType = "java.lang.String"
                var operation = "ilike"
                var fieldName = search.name
                var fieldValue = search.valueText

                //多维查询 查询条件为 对象1.id  搜索条件为对象
                if (search.moduleId == "employee"){
                    // Employee items search by the picked employee's id: a field named
                    // "owner.name" becomes "owner.id", compared with eq as a Long against the id
                    // in valueJSON.
                    dbType = "java.lang.Long"
                    operation = "eq"
                    fieldName = "${search.name.split(".").first()}.id"
                    fieldValue = search.valueJSON?.parseString("id") ?: ""
                }

                // An empty value adds no condition, so the reload runs with the other filters
                // only.
                if (fieldValue.isNotEmpty()) {
                    val query = JSONObject()
                    query.put("searchFieldName", fieldName)
                    query.put("searchFieldOperation", operation)
                    query.put("searchFieldValue", fieldValue)
                    query.put("dbType", dbType)
                    queryConditions.add( query )
                }
            }
            // Reloads from page 1 with the new parameters through the refresh listener.
            listRefreshLayout?.autoRefresh()
        }

    }

    private val searchViewCancelHandel = fun() {
        this.searchOperationBar?.resetView()
    }

    private var searchEmployeeHandler: ((String, ViewGroup) -> Unit)? = null

    private val quickSwitchViewDidSelectItemHandle = fun(model: ListQuickSwitchView.QuickSwitchModel) {
        // The bar is reset and shows the chosen button's title.
        searchOperationBar?.resetView()
        searchOperationBar?.setSwitchText(model.title)
        if (moduleId == "my_task_wf") {
            // For my_task_wf the fourth tab (index 3) reads the history task URL; the other tabs
            // clear enterUrl so the view's records URL is used, and initOperationView then keeps
            // only the tab's task operation.
            enterUrl = if(quickSwitchView?.curSelectedIndex == 3) UrlHelper.myTaskWFHistoryTaskList else ""
            // 切换
            initOperationView()
        } else if (moduleId == "plan_summary") {
            // Plan summaries switch view by the button title: daily, weekly and monthly titles map
            // to their list views, and any other title keeps the current view.
            viewId = when (model.title) {
                LanguagesHelper.uiListDailyReport -> "plansummarymlistday"
                LanguagesHelper.uiListWeeklyReport -> "plansummarymlistweek"
                LanguagesHelper.uiListMonthlyReport -> "plansummarymlistmonth"
                else -> viewId
            }
            // If the module lacks the chosen view, the previous viewModel stays in use.
            viewModel = moduleModel?.getViewModel(viewId) ?: viewModel
            initOperationView()
            initEmptyView()
        }
        // A button value that is not a map gives null, so no quick-switch parameters are sent.
        quickSwitchParameters = model.value as? Map<String, Any>
        listRefreshLayout?.autoRefresh()
    }
    private val quickSwitchViewCancelHandel = fun() {
        this.searchOperationBar?.resetView()
    }
    private val filterViewConfirmHandle = fun(params: List<Any>) {
        this.searchOperationBar?.resetView()

        // Replaces, not extends, the previous filter conditions before reloading.
        filterSearchConditions = params
        listRefreshLayout?.autoRefresh()

    }

    /**
     * Flattens the panel's per-mark lists into one list of mark values; empty lists are skipped.
     */
    private val markFilterViewConfirmHandle = fun(params: List<Any?>){
        this.searchOperationBar?.resetView()

        this.markFilterSearchConditions.clear()
        for (param in params) {
            val marks = param as? List<String>
            if (marks != null && marks.isEmpty()) continue
            for (mark in marks!!) this.markFilterSearchConditions.add(mark)
        }

        listRefreshLayout?.autoRefresh()
    }

    private val addMarkViewConfirmHandle = fun(params: List<Any?>) {
        // Flattens the chosen marks the same way as the mark filter.
        val marks = mutableListOf<String>()
        for (param in params) {
            val values = param as? List<String>
            if (values != null && values.isEmpty()) continue
            for (value in values!!) marks.add(value)
        }

        val parameters: MutableMap<String, Any?> = mutableMapOf()
        // Ids and marks are sent as List.toString() text, for example "[a, b]". A failure is
        // reported to the user, and the list is not refreshed here.
        parameters["ids"]  = this.ids.toString()
        // ids holds the records chosen when the batchlabel operation was confirmed.
        parameters["moduleId"] = this.moduleId
        parameters["labelValues"]  = marks.toString()
        // Marks are attached on the server; a success is not announced.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.addBatchLabel, parameters) { success, data ->
            if (!success || !data.parseBoolean("success")) {
                Global.showMessage(data.parseString("msg").ifEmpty { LanguagesHelper.errorOperationFailure })
            }
        }
    }

    private val addMarkViewCancleBlock = fun() {
        addMarkFilterView?.visibility = View.GONE
    }

    private val filterViewCancelHandel = fun() {
        this.searchOperationBar?.resetView()
    }

    private val filterViewSelectDateHandle = fun() {
        // The chosen date comes back through datePickerViewSelectedDateHandle into the filter
        // panel.
        datePickerView?.visibility = View.VISIBLE
    }

    private val menuSwitchViewDidSelectItemHandle = fun(model: ListQuickSwitchView.QuickSwitchModel){
        // The title changes even when the same menu is picked again, but nothing is reloaded then.
        titleView?.setTitleSelected(false)
        titleView?.setTitle(model.title)
        if (model.value !is MenuModel) { return }
        val menuItem = model.value
        if (menuItem.id == menuModel?.id) {
            return
        }
        menuModel = menuItem

        // A menu without its own mobile view keeps the current view; a view the module does not
        // have leaves viewModel unchanged.
        if (menuItem.mobileViewId.isNotEmpty()) {
            viewId = menuItem.mobileViewId
            moduleModel?.getViewModel(viewId)?.let { viewModel = it }
        }
        // Menus carry their own operation ids, so the list and the title icon are recomputed
        // before the panels.
        operationList = getOperationList()
        if (!operationList.isEmpty()){
            titleView?.setRightImage("operation_menu")
        }
        initOperationView()
        // Filters, marks, search bar and quick switch depend on the menu's fields and the view, so
        // they are rebuilt in this order and the list reloads last.
        initFilterView() //通过viewId筛选字段
        initMarkFilterView()
        initSearchOperationBar() //重置筛选条件
        initQuickSwitchView()
        listRefreshLayout?.autoRefresh()
    }

    private val menuSwitchViewDidSelectItemOfSwitchModuleHandle = fun(model: ListQuickSwitchView.QuickSwitchModel){
        titleView?.setTitleSelected(false)
        titleView?.setTitle(model.title)
        // The value is one of the JSON objects built in initMenuSwitchViewOfSwitchModule, holding
        // moduleId, viewId and optional searchParams.
        val menuItem = model.value as? JSONObject
        val newModuleId = menuItem?.parseString("moduleId")
        val newViewId = menuItem?.parseString("viewId")
        val searchParams = menuItem?.parseJSONObject("searchParams")

        // Without both a module and a view id the switch is ignored.
        if (newModuleId.isNullOrEmpty() || newViewId.isNullOrEmpty()) return
        this.moduleId = newModuleId
        this.viewId = newViewId
        // searchParams become switchModuleParameters, merged into every later request; for the
        // shared list this sends shareType.
        this.switchModuleParameters = searchParams?.toMap()

        initModule()
    }

    private val menuSwitchViewCancelHandel = fun() {
        titleView?.setTitleSelected(false)
    }

    private val operationViewDidSelectItemHandle = fun(model: OperationModel) {
        // Fixed operation ids are handled first, then ids from OperationHelper.batchOperationList,
        // and only then the type flags, so an id match wins over the configured type.
        when (model.operationId) {
            "add", "dayadd", "weekadd", "monthadd" -> operationAddMethod(model)
            "scan" -> operationScanMethod(model)
            "scanCard" -> operationScanCardMethod(model)
            "precisescancard" -> operationOCRMethod(model)
            "visitschedule" -> operationVisitScheduleMethod(model)
            "batchlabel" -> operationBatchMethod(model) //批量打标记
            "toAllRead" -> { // 全部标为已读
                loasStoreAllData(model)
            } else -> {

                if (OperationHelper.batchOperationList.contains(model.operationId)) {
                    operationBatchMethod(model)
                } else {
                    // ADD, OCR and OUT_PAGE operations run only when enabled for mobile and not
                    // auto-disabled.
                    if (!model.autoDisabled && model.enableMobile && model.optType == OperationModel.OperationType.ADD) {
                        operationAddMethod(model)
                    } else if (!model.autoDisabled && model.enableMobile && model.optType == OperationModel.OperationType.OCR) { //OCR
                        operationOCRMethod(model)
                    } else if (!model.autoDisabled && model.enableMobile && model.optType == OperationModel.OperationType.OUT_PAGE) { // 跳转URL
                        operationOutPageMethod(model)
                    } else if (model.showWin && model.auto && model.isCustom && model.optRecordType == OperationModel.OperationRecordType.MANY && model.optType == OperationModel.OperationType.UPDATE) {
                        operationBatchMethod(model) //自定义批量修改字段
                    } else if (model.showWin && model.auto && model.isCustom && model.optRecordType == OperationModel.OperationRecordType.MANY && model.optType == OperationModel.OperationType.CONFIRM) {
                        operationBatchMethod(model) //自定义 批量确认
                    } else if (model.enableMobile && model.optRecordType == OperationModel.OperationRecordType.MANY && model.optType == OperationModel.OperationType.CONFIRM) {
                        operationBatchMethod(model) //系统 批量确认
                    }
                }
            }
        }
    }

    private val datePickerViewSelectedDateHandle = fun(date: Date){
        // Passes the date picked in datePickerView to the filter panel.
        filterView?.setSelectedDate(date)
    }

    private var eventHandler: ((EventBusMessage) -> Unit)? = null

    fun initForm() {
        // Reads the lowercase extra keys, a different set from initEnterData; an empty idType
        // gives the view id suffix "MList".
        moduleId = intent.getStringExtra("moduleId")?: ""
        val idType = intent.getStringExtra("idType")?: ""
        enterUrl = intent.getStringExtra("enterUrl")?: ""
        viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + (if(idType.isEmpty()) "MList" else idType)
        // Qualified rows are dropped before the module reloads.
        qualifiedRowsSet.clear()
        initModule()
    }


    fun receiveMsg(msg: EventBusMessage) {
        // A SEND_REFRESH message with an F_id adds that number to qualifiedRowsSet as a row index
        // before reloading; REFRESH_DATA only reloads.
        if (msg.getAction() == IntentAction.SEND_REFRESH) {
            if (msg.getF_id().isNotEmpty()) {
                qualifiedRowsSet.add(msg.getF_id().toInt())
            }
            listRefreshLayout?.autoRefresh()
        } else if (msg.getAction() == IntentAction.REFRESH_DATA){
            listRefreshLayout?.autoRefresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver exists only when onCreate registered it, so this unregisters exactly that
        // case.
        netStatusReceiver?.let {
            unregisterReceiver(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views must be bound before the init steps, which reach them through safe calls and would
        // otherwise configure nothing.
        setContentView(R.layout.activity_list2)
        initInjectViews()
        // The intent is read before initModule because initModule needs moduleId, menuId and
        // viewId.
        initEnterData()
        initTitleView()
        initModule()
        // With an offline module present, each connectivity change reloads the list, and the
        // refresh listener then chooses between the server and the local table again.
        if (OffLineHelper.systermyHaveOffLineMoudel(this)) {
            netStatusReceiver = NetStatusReceiver()
            var filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(netStatusReceiver, filter)

            netStatusReceiver!!.setCallBackNetWork(object : NetStatusReceiver.CallBackNetWork {
                override fun callBack(content: String?) {
                    listRefreshLayout?.autoRefresh()
                }
            })
        }

    }

    private fun initInjectViews() {
        codeBarView = findViewById(R.id.pay_money_code_view)
        // The as? casts leave a field null when the layout lacks the id or holds another view
        // type.
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        batchOperationView = findViewById<View>(R.id.batch_operation_view) as? BatchOperationView
        searchOperationBar = findViewById<View>(R.id.search_operation_bar) as? ListSearchOperationBar
        listHeaderView = findViewById(R.id.list_header_bar)
        myPickHeaderView = findViewById<View>(R.id.my_pick_header_view) as? ListMyPickHeaderView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        // The custom header and its 40 height are set once when the layout is found.
        if (listRefreshLayout != null) {
            listRefreshLayout!!.setRefreshHeader(MyRefreshHeader(this))
        }
        if (listRefreshLayout != null) {
            listRefreshLayout!!.setHeaderHeight(40f)
        }
        listView = findViewById<View>(R.id.list_view) as? SwipeMenuListView
        searchView = findViewById<View>(R.id.list_search_view) as? ListSearchView
        quickSwitchView = findViewById<View>(R.id.quick_switch_view) as? ListQuickSwitchView
        filterView = findViewById<View>(R.id.filter_view) as? ListFilterView
        markFilterView = findViewById<View>(R.id.filter_mark_view) as? ListFilterView
        addMarkFilterView = findViewById<View>(R.id.add_mark_view) as? ListFilterView
        menuSwitchView = findViewById<View>(R.id.menu_switch_view) as? ListQuickSwitchView
        operationView = findViewById<View>(R.id.operation_view) as? OperationView
        datePickerView = findViewById<View>(R.id.date_picker_view) as? CustomDatePickerView
        emptyView = findViewById<View>(R.id.empty_view) as? ListEmptyView
    }

    private fun initEnterData() {
        // Without an intent all entry state keeps its defaults.
        if (intent == null) {
            return
        }
        //解析数据
        moduleId = intent.getStringExtra("MODULE_ID") ?: ""
        viewId = intent.getStringExtra("VIEW_ID") ?: ""
        menuId = intent.getStringExtra("MENU_ID") ?: ""

        enterTitle = intent.getStringExtra("ENTER_TITLE") ?: ""
        enterUrl = intent.getStringExtra("ENTER_URL") ?: ""
        var xiaosan = intent.getStringExtra("xiaosan") ?: ""
        if (xiaosan == "true") {
            Global.showMessage("从其他app进来")
        }
        //SEARCH_PARAMETERS
        var searchParametersStr = intent.getStringExtra("ENTER_SEARCH_PARAMETERS") ?: ""
        // Search parameters and conditions arrive as JSON text; a missing extra is read as an
        // empty string.
        enterSearchParameters = searchParametersStr.toJSONObject().toMap()
        //SEARCH_CONDITIONS
        var searchConditionsStr = intent.getStringExtra("ENTER_SEARCH_CONDITIONS") ?: ""
        enterSearchConditions = searchConditionsStr.toJSONArray().toJSONList()
        //INIT_VALUES
        var initValuesStr = intent.getStringExtra("ENTER_INIT_VALUES") ?: ""
        // Initial values are parsed only when the extra is present and not empty, so
        // enterInitValues stays null otherwise.
        if (initValuesStr.isNotEmpty()) {
            enterInitValues = initValuesStr.toJSONObject()
        }
        //INIT_SELECT_VALUES
        var initSelectValuesStr = intent.getStringExtra("ENTER_INIT_SELECT_VALUES") ?: ""
        // Only the id of each preselected record is kept; refreshList compares row ids with these.
        var selectValues: List<JSONObject> = initSelectValuesStr.toJSONArray().toJSONList()
        if (selectValues.isNotEmpty()) {
            var ids = mutableListOf<String>()
            selectValues.forEach {
                ids.add(it.parseString("id"))
            }
            enterSelectValues = ids
        }

        // 0 when the caller did not ask for a selection mode.
        selectType = intent.getIntExtra("SELECT_TYPE", 0)

        enterFieldLabel = intent.getStringExtra("ENTER_FIELD_LABEL") ?: ""

        isMyPick = intent.getBooleanExtra("IS_MY_PICK", false)
        var enterperigonitemStr = intent.getStringExtra("ENTER_PERIGON_ITEM") ?: ""
        if (enterperigonitemStr.isNotEmpty()) {
            // The item arrives as JSON text and is wrapped in PerigonItemModel only when present.
            enterPerigonItemModel = PerigonItemModel(enterperigonitemStr.toJSONObject())
        }
    }

    private fun initTitleView() {
        //页面标题
        titleView?.setTitle(enterTitle)
        // Back, title change and right icon handlers are bound once here; initModule does not
        // rebind them.
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindTitleChange(titleViewTitleChangeHandle)
        titleView?.bindRight(titleViewRightHandle)
    }

    private fun isOfflineView(): Boolean {
        // True only when the account is offline, this module is in the stored offline list, viewId
        // is the module's default list view (compared case-insensitively, so "MList" and "mlist"
        // suffixes match) and there is no network.
        val offlineModuleId = ModuleHelper.getUnderLineModuleId(moduleId)
        val mlistView = ModuleHelper.getSmallHumpModuleId(offlineModuleId) + "mlist"

        val offlinemoudel =
            SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList()
                ?: listOf()
        return LoginHelper.getAccountModel()
            .isOffline && offlinemoudel.contains(offlineModuleId) && viewId.lowercase() == mlistView.lowercase() && !HttpRequestHelper.checkConnectOfNetwork()
    }


    /**
     * 初始化模块
     */
    private fun initModule() {
        // Without a module id nothing else is set up and the list stays empty.
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        // The module arrives in a callback, so all view setup below runs inside it after the wait
        // dialog closes.
        val dialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(applicationContext, moduleId) {
            dialog.dismiss()
            if (it == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            moduleModel = it
            // menuId comes from the intent; if several menus share it, the last match is kept.
            if (menuId.isNotEmpty()) {
                it.menuList.forEach { menuModel ->
                    if (menuModel.id == menuId) {
                        this.menuModel = menuModel
                    }
                }
            }
            // A selected menu's mobile view wins; otherwise an empty viewId falls back to the
            // module's default list view.
            if (!menuModel?.mobileViewId.isNullOrEmpty()) {
                viewId = menuModel?.mobileViewId ?: viewId
            } else if (viewId.isEmpty()) {
                viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}mlist"
            }
            // A view the module does not define stops the setup here, before any panel or list is
            // configured.
            if (!it.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            viewModel = it.getViewModel(viewId)
            // The order matters: the title and operations come first, batch mode may start at once
            // for selectType 2, the filter panel toggles the bar's filter button, and
            // changeSearchOperation runs after the panels so its offline switches override their
            // settings.
            repeatTitleView()
            initBatchOperationView()
            initSearchOperationBar()
            initMyPickHeaderView()

            initListView()
            initSearchView()
            initQuickSwitchView()
            initFilterView()
            initMarkFilterView()

            // Only normal browsing gets the menu list; selection modes get the customer and
            // shared-customer switch instead.
            if (selectType == 0) initMenuSwitchView()
            else initMenuSwitchViewOfSwitchModule()

            initOperationView()
            initDatePickerView()
            initEmptyView()

            changeSearchOperation()
            // The first load is started only after the whole setup.
            listRefreshLayout?.autoRefresh()
        }
    }

    /**
     * 修改查询操作条
     */
    private fun changeSearchOperation() {
        // Offline views search the local table only, so the mark, filter and switch buttons are
        // turned off.
        if (isOfflineView()) {
            searchOperationBar?.openMark(false)
            searchOperationBar?.openFilter(false)
            searchOperationBar?.openSwitch(false)
        }
    }

    /**
     * 重复标题设置
     */
    private fun repeatTitleView() {
        // Needs both the module and the view; otherwise the title is left as set from the intent.
        if (moduleModel == null || viewModel == null) return

        if (enterTitle.isEmpty()) titleView?.setTitle(viewModel!!.title)

        // The title becomes switchable when there are several menus in plain browsing (no
        // selection, perigon item or my-pick), or when the customer list has a share list.
        if (moduleModel!!.menuList.size > 1 && selectType == 0 && enterPerigonItemModel == null && !isMyPick
                || ModuleHelper.existCustomerShare && moduleId == "customer") {
            titleView?.setChangeTitle(true)
        }

        operationList = getOperationList()
        titleView?.setRightImage(if (operationList.isEmpty()) "" else "operation_menu")
    }

    /**
     * 初始化批量操作
     */
    private fun initBatchOperationView() {
        // The cancel and confirm handlers are bound on every module load.
        batchOperationView?.bindCancel(batchOperationViewCancelHandle)
        batchOperationView?.bindConfirm(batchOperationViewConfirmHandle)

        if (selectType == 2) {
            // For selectType 2 the screen opens straight into multi-select with a synthetic
            // many-record operation; with label "Contacts" this is
            // {"text":"Contacts","id":"selectListMultiField","optRecords":"many"}, and confirming
            // returns the rows as FIELD_VALUE.
            val buttonString = """{"text":"$enterFieldLabel","id":"selectListMultiField","optRecords":"many"}"""
            val button = buttonString.toJSONObject()
            operationBatchMethod(OperationModel(moduleId, button))
        }
    }

    /**
     * 初始化查询操作条
     */
    private fun initSearchOperationBar() {
        // My-pick mode has no search bar at all and skips the bindings.
        if (isMyPick) {
            searchOperationBar?.visibility = View.GONE
            return
        }

        // The first button's title is shown because initQuickSwitchView selects index 0 and uses
        // its parameters.
        val quickSwitchList = viewModel?.quickSwitchList
        if (!quickSwitchList.isNullOrEmpty()) {
            searchOperationBar?.openSwitch(true)
            val quickSwitchString = quickSwitchList[0].parseString("title")
            searchOperationBar?.setSwitchText(quickSwitchString)
        } else {
            searchOperationBar?.openSwitch(false)
        }

        // 仅当标记集合明确为空时不开启标记
        val marksetList = viewModel?.markset
        if (marksetList == null || marksetList.isNotEmpty()) {
            searchOperationBar?.openMark(true)
        }
        // Handlers are bound even when buttons are turned off.
        searchOperationBar?.bindSearch(searchOperationBarSearchHandle)
        searchOperationBar?.bindSwitch(searchOperationBarSwitchHandle)
        searchOperationBar?.bindFilter(searchOperationBarFilterHandle)
        searchOperationBar?.bindMarkFilter(searchOperationBarMarkFilterHandle)
    }

    /**
     * 初始化我的拾取头部条
     */
    private fun initMyPickHeaderView() {
        // Only my-pick mode has the task header.
        if (!isMyPick) return

        val installTaskExist = ModuleHelper.existInstallTask
        val repairTaskExist  = ModuleHelper.existRepairTask
        // When exactly one of the install and repair task modules exists there is nothing to
        // switch, so the header stays hidden and the empty view is pushed 50 dp down instead.
        if (installTaskExist && !repairTaskExist || !installTaskExist && repairTaskExist) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.topMargin = DeviceHelper.getPixel(this, 50.0F)
            emptyView?.layoutParams = params
            return
        }

        // initModule runs again after each task switch; this check keeps the header from being
        // bound and counted again.
        if (myPickHeaderView?.visibility == View.VISIBLE) return

        myPickHeaderView?.visibility = View.VISIBLE
        myPickHeaderView?.bindChangeTask(myPickHeaderViewChangeTaskHandle)

        // load the totals of install task and repair task
        val conditionInstall = mapOf("myConfirm" to true)
        // Both totals use myConfirm=true like the list itself; an install total of 0 moves the
        // header to the repair task.
        StoreHelper.loadData("install_task", conditionInstall) { _, data ->
            val total = data.parseInt("total")
            myPickHeaderView?.setTaskTitle("install_task", total)
            if (total == 0) myPickHeaderView?.switchToRepairTask()
        }
        val conditionRepair = mapOf("myConfirm" to true)
        StoreHelper.loadData("repair_task", conditionRepair) { _, data ->
            val total = data.parseInt("total")
            myPickHeaderView?.setTaskTitle("repair_task", total)
        }
    }

    /**
     * 初始化数据列表
     */
    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener {
            // A refresh starts again at page 1; the offline branch reads the local table only for
            // the default list view without network, and every other case asks the server.
            page = 1
            val moduleName = ModuleHelper.getUnderLineModuleId(moduleId)
            val tableName = "${ModuleHelper.getSmallHumpModuleId(moduleName)}mlist"
            val offlineModule = SharedPreferencesHelper.getOfflineModule(this)
            val offlineModuleList = offlineModule?.toJSONArray()?.toStringList() ?: emptyList()
            if (LoginHelper.accountModel.isOffline && offlineModuleList.contains(moduleName)) {
                // 离线版
                if (viewId.lowercase() == tableName.lowercase() && !HttpRequestHelper.checkConnectOfNetwork()) {
                    // The table name is lowercased here, matching the name used when records are
                    // inserted offline.
                    loadStoreDataFormSqlite(tableName.lowercase())
                } else {
                    loadStoreData()
                }
            } else {
                // 在线版
                loadStoreData()
            }
            // Load-more is switched back on, since a previous load that reached the total turned
            // it off.
            listRefreshLayout?.setEnableLoadMore(true)
        }
        listRefreshLayout?.setOnLoadMoreListener {
            // Load-more raises page before loading; getSearchParameters and the SQLite query read
            // the new value.
            page ++
            val moduleName = ModuleHelper.getUnderLineModuleId(moduleId)
            val tableName = "${ModuleHelper.getSmallHumpModuleId(moduleName)}mlist"
            val offlineModule = SharedPreferencesHelper.getOfflineModule(this)
            val offlineModuleList = offlineModule?.toJSONArray()?.toStringList() ?: emptyList()
            if (LoginHelper.accountModel.isOffline && offlineModuleList.contains(moduleName)) {
                // 离线版
                if (viewId.lowercase() == tableName.lowercase() && !HttpRequestHelper.checkConnectOfNetwork()) {
                    loadStoreDataFormSqlite(tableName)
                } else {
                    loadStoreData()
                }
            } else {
                // 在线版
                loadStoreData()
            }
        }
        // What a tap does depends on selectType: open details, return one record, or toggle
        // selection.
        listView?.setOnItemClickListener { _, _, position, _ ->
            // 根据进入类型跳转不同的选择方式
            if (selectType == 1) {
                didSelectRowOfSingle(position)
            } else if (selectType == 2) {
                didSelectRowOfMulti(position)
            } else {
                didSelectRowOfShow(position)
            }
        }
        listView?.setOnMenuItemClickListener { position, menu, index ->
            // 左滑操作
            val menuItem = menu.getMenuItem(index)
            // The swipe item's id is used as an index into the module's operation list, so
            // refreshLeftSwipeMenu must assign ids from that list.
            val item = moduleModel?.operationList?.getOrNull(menuItem!!.id)
            val record = storeModel.dataList.getOrNull(position)
            if (item != null && record != null) {
                // The tapped position is remembered so an edited record returned later can replace
                // that row.
                showRowIndex = position
                leftSwipeOperationMethod(item, record, position)
            }
            false
        }
    }

    /**
     * 初始化搜索视图
     */
    private fun initSearchView() {
        // The search panel always gets the global search item first, labelled by the module's
        // mohuStr or, when that is missing or empty, the default global search label.
        queryString = ""
        searchView?.bindSearch(searchViewSearchHandle)
        searchView?.bindCancel(searchViewCancelHandel)
        searchView?.bindSearchEmployee(searchEmployeeHandler)
        val modelList: ArrayList<ListSearchItemModel> = ArrayList()
        val mohuStr = moduleModel?.mohuStr ?: LanguagesHelper.uiListGlobalSearch
        val label = if (mohuStr.isEmpty()) LanguagesHelper.uiListGlobalSearch else mohuStr
        val defaultModel = ListSearchItemModel("""
                {
                "label": "$label",
                "name": "searchValue",
                "xtype": "textfield"
                }""".toJSONObject())
        modelList.add(defaultModel)
        // Menu fields win over module fields; only text and select-list fields become search
        // items, and a field without xtype is typed by its pageType.
        val fields = menuModel?.dictFields ?: moduleModel?.dictFieldList ?: emptyList()
        for (fieldDict in fields) {
            val xtype = fieldDict.parseString(if (fieldDict.has("xtype")) "xtype" else "pageType")
            when (xtype.lowercase()) {
                "textfield","selectlistfield" -> {
                    modelList.add(ListSearchItemModel(fieldDict))
                }
            }
        }
        // 特殊处理离线模块
        if (isOfflineView()) {
            // Offline search matches only the local key column, which holds the first field's
            // value, so the list is replaced by one item labelled with that field.
            val field = viewModel!!.fieldSet[0].parseString("label")
            modelList.clear()
            modelList.add(ListSearchItemModel("""
                {
                "label": "$field",
                "name": "searchValue",
                "xtype": "textfield"
                }""".toJSONObject()))
        }
        // Index 0, the global search item, starts selected.
        searchView?.setItemModelList(modelList, 0)
    }

    /**
     * 初始化列表切换视图
     */
    private fun initQuickSwitchView() {
        // 处理我的相关
        if (isMyPick) return
        // The previous view's parameters are dropped before building the new buttons, so a view
        // without buttons sends none.
        quickSwitchParameters = null
        val buttons = viewModel?.quickSwitchList ?: return
        if (buttons.isEmpty()) return
        val modelList: ArrayList<QuickSwitchModel> = ArrayList()
        for ((index, button) in buttons.mapIndexed { index, jsonObject -> index to jsonObject }) {
            val title = button.parseString("title")
            val paramStr = button.parseString("param")
            val parameters = ParametersHelper.parseFixedParameters(paramStr) ?: emptyMap()
            // Each button's param text is parsed into fixed parameters; an unparsable param gives
            // an empty map.
            val model = QuickSwitchModel(title, index == 0, parameters)
            modelList.add(model)
        }
        quickSwitchView?.setModelList(modelList)
        quickSwitchView?.bindDidSelectItem(quickSwitchViewDidSelectItemHandle)
        quickSwitchView?.bindCancel(quickSwitchViewCancelHandel)
        // The first button starts selected, so its parameters apply to the first load.
        quickSwitchParameters = modelList.first().value as? Map<String, Any>
    }

    private fun initAddMarkView() {
        // Mark sets with no options are dropped; the panel is opened at once and only hidden by
        // cancel.
        val markset = viewModel?.markset ?: emptyList()
        val modelList: MutableList<FilterItemData> = markset.map { markModel ->
            val filterModel = FilterItemChooseModel(markModel, 0L)
            if (filterModel.optionList.isEmpty()) {
                return@map null
            } else {
                return@map filterModel
            }
        }.filterNotNull().toMutableList()
        if (modelList.isNotEmpty()) {
            addMarkFilterView?.setModelList(modelList)
        }
        addMarkFilterView?.bindConfirm(addMarkViewConfirmHandle)
        addMarkFilterView?.bindCancel(addMarkViewCancleBlock)
        addMarkFilterView?.isListActivity = true
        addMarkFilterView?.setVisibility(View.VISIBLE)
        addMarkFilterView?.setCancleTitle("取消")
    }

    private fun initMarkFilterView() {
        // Switching views discards the previous mark filter.
        markFilterSearchConditions = ArrayList()
        val markset = viewModel?.markset ?: emptyList()
        val modelList: MutableList<FilterItemData> = markset.map { markModel ->
            val filterModel = FilterItemChooseModel(markModel, 0L)
            if (filterModel.optionList.isEmpty()) {
                return@map null
            } else {
                return@map filterModel
            }
        }.filterNotNull().toMutableList()
        if (modelList.isNotEmpty()) {
            markFilterView?.setModelList(modelList)
        }
        markFilterView?.bindConfirm(markFilterViewConfirmHandle)
        markFilterView?.bindCancel(filterViewCancelHandel)
        markFilterView?.isListActivity = true
    }

    /**
     * 初始化过滤视图
     */
    private fun initFilterView() {
        // Previous field filters are dropped because the field set may have changed.
        filterSearchConditions = emptyList()
        val filedDicts = menuModel?.dictFields ?: moduleModel?.dictFieldList ?: emptyList()
        val modelList = filedDicts.mapNotNull {
            val itemType = it.parseString("xtype")
            val pageType = it.parseString("pageType")
            // A pageType of numberfield overrides xtype, so such fields get the number filter.
            val finalType = if (pageType == "numberfield") pageType else itemType
            val filterModel: FilterItemData? = when (finalType.lowercase()) {
                "textfield" -> FilterItemTextModel(it)
                "numberfield" -> FilterItemNumberModel(it)
                "selectlistfield" -> FilterItemTextModel(it)
                "selectfield" -> {
                    val selectFilterItem = FilterItemChooseModel(it)
                    // Choice fields with no options are left out rather than shown empty.
                    if (selectFilterItem.optionList.isEmpty()) {
                        null
                    } else {
                        selectFilterItem
                    }
                }
                "multiselectfield" -> {
                    val selectFilterItem = FilterItemChooseModel(it, 0)
                    if (selectFilterItem.optionList.isEmpty()) {
                        null
                    } else {
                        selectFilterItem
                    }
                }
                "togglefield" -> {
                    FilterItemChooseModel(it, 0.toFloat())
                }
                "timefield" -> FilterItemDateRangeModel(it)
                else -> null
            }
            filterModel
        }.toMutableList()
        // The bar's filter button is shown only when at least one filter item exists.
        if (modelList.isNotEmpty()) {
            filterView?.setModelList(modelList)
            searchOperationBar?.openFilter(true)
        } else {
            searchOperationBar?.openFilter(false)
        }
        filterView?.bindConfirm(filterViewConfirmHandle)
        filterView?.bindCancel(filterViewCancelHandel)
        filterView?.bindSelectDate(filterViewSelectDateHandle)
        filterView?.bindSearchEmployee(searchEmployeeHandler)
        filterView?.isListActivity = true
    }


    /**
     * 初始化列表切换视图
     */
    private fun initMenuSwitchView() {
        // The switch needs a loaded module with at least two menus.
        val module = moduleModel ?: return
        if (module.menuList.size < 2) return
        // The item whose menu id equals menuId starts selected; with no match the first menu does.
        var selectedIndex = 0
        for (indexTuple in module.menuList.mapIndexed { index, menuModel -> index to menuModel }) {
            if (menuId == indexTuple.second.id) {
                selectedIndex = indexTuple.first
            }
        }
        val models = module.menuList.mapIndexed { index, menuModel ->
            QuickSwitchModel(menuModel.title, index == selectedIndex, menuModel)
        }
        menuSwitchView?.setModelList(models)
        menuSwitchView?.bindDidSelectItem(menuSwitchViewDidSelectItemHandle)
        menuSwitchView?.bindCancel(menuSwitchViewCancelHandel)
    }

    private fun initMenuSwitchViewOfSwitchModule() {
        // Only the customer module with a share list gets this switch; after switching to
        // customer_share the method returns here and the models already set stay.
        if (!ModuleHelper.existCustomerShare || moduleId != "customer") return
        val models: ArrayList<QuickSwitchModel> = ArrayList()
        val myCustomerModel: JSONObject = """{"moduleId":"customer","viewId":"customerMList"}""".toJSONObject()
        // Each item stays selected as it was in menuSwitchView, so rebuilding after a switch keeps
        // the user's choice.
        models.add(QuickSwitchModel(LanguagesHelper.uiListMyCustomer, menuSwitchView?.curSelectedIndex == 0, myCustomerModel))
        val shareModel: JSONObject = """{"moduleId":"customer_share","viewId":"customerShareMList","searchParams":{"shareType":3}}""".toJSONObject()
        models.add(QuickSwitchModel(LanguagesHelper.uiListShareCustomer, menuSwitchView?.curSelectedIndex == 1, shareModel))
        menuSwitchView?.setModelList(models)
        menuSwitchView?.bindDidSelectItem(menuSwitchViewDidSelectItemOfSwitchModuleHandle)
        menuSwitchView?.bindCancel(menuSwitchViewCancelHandel)
    }

    private fun initOperationView() {
        // my_task_wf keeps only completeTask on the first tab and only claimTask on the second,
        // and shows none on other tabs; notify shows the module's operations unfiltered.
        operationList = when (moduleId) {
            "my_task_wf" -> {
                when (quickSwitchView?.curSelectedIndex) {
                    0 -> getOperationList().filter { operation -> operation.operationId == "completeTask" }
                    1 -> getOperationList().filter { operation -> operation.operationId == "claimTask" }
                    else -> emptyList()
                }
            }
            "notify" -> {
                moduleModel?.operationList.orEmpty()
            }
            else -> getOperationList()
        }
        // The title's right icon is cleared when no operation is left.
        titleView?.setRightImage(if (operationList.isEmpty()) "" else "operation_menu")
        val modelList = operationList.map { operationModel ->
            OperationViewModel(operationModel.text, operationModel.operationId, operationModel)
        }
        operationView?.setModelList(modelList)
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }

    ///region DatePickerViewDelegate
    private fun initDatePickerView () {
        // Binds the picker's chosen date to the filter panel.
        this.datePickerView?.bindSelectedDate(this.datePickerViewSelectedDateHandle)
    }
    ///endregion
    
    private fun initEmptyView() {
        // The empty view's buttons use the same handler as the operation panel.
        this.emptyView?.bindOperation(this.operationViewDidSelectItemHandle)
        val operationList = this
            .getOperationList()
            .filter {
                // Only add-type operations are offered on an empty list: the listed ids, or
                // enabled mobile ADD operations that are not auto-disabled.
                listOf(
                    "add", "dayadd", "weekadd",
                    "monthadd", "scanCard", "addPhoto"
                ).contains(it.operationId) ||
                !it.autoDisabled &&
                        it.enableMobile &&
                        it.optType == OperationModel.OperationType.ADD
            }

        this.emptyView?.setOperationList(operationList)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed screens return without any list change.
        if (resultCode != RESULT_OK) {
            return
        }

        when(requestCode) {
            // A returned RECORD_DATA replaces the shown row in place; without it the whole list
            // reloads.
            REQUEST_CODE_SHOW_ROW -> {
                val recordData = data?.getStringExtra("RECORD_DATA")?.toJSONObject()

                val editRow = data?.getIntExtra("EDIT_ROW", -1)

                // For offline modules, a returned EDIT_ROW removes that row from the local list
                // table, lowers the stored total by one, drops it from storeModel and removes its
                // upload record when it has a location code; values are quoted with
                // DatabaseUtils.sqlEscapeString.
                if (OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId)) {

                    if (editRow != null && editRow != -1) {
                        val recordModel = storeModel.dataList[editRow]
                        val locationCode = recordModel.parseString("location_code")
                        val sqlId = recordModel.parseString("sql_id")

                        val moduleName = ModuleHelper.getUnderLineModuleId(moduleId)

                        val tableName = ModuleHelper.getSmallHumpModuleId(moduleName)

                        val insterListTableName = "${tableName}mlist"
                        var sql = "DELETE FROM $insterListTableName WHERE id = ${DatabaseUtils.sqlEscapeString(sqlId)}"
                        val isOK = SQLManger.goExecSQL(sql)
                        if (isOK) {
                            // Each row of the local table stores the total, so all rows are set to
                            // the new count, for example 12 becomes 11.
                            sql = "update $insterListTableName set total = ${storeModel.total - 1};"
                            SQLManger.goExecSQL(sql)
                            storeModel.deleteData(editRow)
                            refreshList()

                            if (!locationCode.isNullOrEmpty()) {
                                var uploadapterSql = "select * from upload_record where code like ${DatabaseUtils.sqlEscapeString(locationCode)};"
                                val uploadRecordM = SQLManger.readRecords(this, uploadapterSql)
                                if (uploadRecordM.size > 0) {
                                    val id = (uploadRecordM[0] as MutableMap<*, *>)["id"] as String?
                                    if (id != null) {
                                        uploadapterSql = "DELETE FROM upload_record WHERE id = ${DatabaseUtils.sqlEscapeString(id)}"
                                        SQLManger.goExecSQL(uploadapterSql)
                                    }
                                }
                            }

                        } else {
                            Global.showMessage("删除失败")
                        }
                    }
                }

                if (recordData != null) {
                    this.updateRowData(recordData)
                } else {
                    this.listRefreshLayout?.autoRefresh()
                }
            }
            // Online modules or results without an offline payload just reload from the server.
            REQUEST_CODE_INSERT_RECORD, REQUEST_CODE_BATCH_UPDATE -> {
                val extras = data?.extras
                val offlineinster = extras?.getString("offlineinster")?.toJSONObject()

                if (offlineinster == null) {
                    this.listRefreshLayout?.autoRefresh()
                    return
                }

                if (!OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId)) {
                    this.listRefreshLayout?.autoRefresh()
                    return
                }

                // The flag marks the row as inserted offline, which makes
                // leftSwipeOperationUpdateMethod open it as a new record.
                offlineinster.put("location_offline_insert", true)
                SQLManger.initCreateTable(this)
                val saveFieldNames = arrayOf("key", "data", "total", "summary", "recordId")
                // The key column holds the value of the view's first field, the column the offline
                // search matches against.
                val key = offlineinster.parseString(viewModel!!.fieldSet[0].parseString("name"))
                val total = (storeModel.total + 1).toString()
                val summary = storeModel.summaryList.toString()
                val datas = arrayOf(key, offlineinster.toString(), total, summary, "")
                // The table name is the view id in lowercase, the same name the refresh listener
                // reads from.
                val tbName = viewModel!!.viewId!!.lowercase(Locale.getDefault())

                val isOK = SQLManger.insertUploadRecord(tbName, saveFieldNames, datas)

                if (isOK) {
                    this.listRefreshLayout?.autoRefresh()
                } else {
                    Global.showMessage("插入本地数据失败")
                }
            }
            REQUEST_CODE_SCAN -> {
                val recordCode = data?.extras?.getString("result")
                if (recordCode != null) {

                    // The scanned text is sent as encyDeviceNo with the next request only.
                    this.scanParameters = mapOf("encyDeviceNo" to recordCode)

                    this.listRefreshLayout?.autoRefresh()
                }
            }
            REQUEST_CODE_SCAN_CARD -> {
                val dialog: WaitDialog = WaitDialog
                    .showProgressDialog(this, "")


                // The card photo is compressed before parsing; a missing file ends the flow with
                // the failure hint.
                var filePath = this.cardFilePath?.absolutePath ?: ""
                filePath = FileHelper
                    .compressImage(this, filePath)
                val ocrFile = File(filePath)

                if (!ocrFile.exists()) {
                    dialog.dismiss()
                    Global.showMessage(LanguagesHelper.hintScanCardFailed)
                    return
                }


                // Both the customer and the contact part must be returned; they are kept for the
                // steps after the customer search.
                CCOCRHelper.parseVisitingCard(ocrFile) { success, customerData, contactData ->
                    dialog.dismiss()
                    if (success && customerData != null && contactData != null) {
                        this.scanCardResultData = Pair(customerData, contactData)
                        this.scanCardResultEvent(customerData)
                    } else Global.showMessage(LanguagesHelper.hintScanCardFailed)
                }
            }
            REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER -> {
                val recordData = data
                    ?.getStringExtra("RECORD_DATA")
                    ?.toJSONObject()

                if (recordData != null) {
                    // The precise scan flow validates the contact of the picked customer and then
                    // clears the operation; the plain scan-card flow offers update, add or contact
                    // actions.
                    if (this.currentOperation?.operationId == "precisescancard") {
                        this.preciseScanCardOfValidateContact(recordData)
                        this.currentOperation = null

                    } else {
                        this.scanCardSearchCustomerResultEvent(recordData)
                    }
                }
            }
            REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE -> {
                // The photo was written to the file created before launching the camera.
                this.ocrFilePath?.absolutePath?.let { this.ocrUnloadPicture(it) }
            }
            REQUEST_CODE_OCR_ACTION_GET_CONTENT -> {
                val imageUri = data?.data
                // Gallery images come back as a content URI and are saved to a file path before
                // uploading.
                val path = imageUri?.let { PhotoHelper.saveImage(this, it) }
                if (null != path) {
                   this.ocrUnloadPicture(path)
                }
            }
        }
    }
    
    /**
     * Later sources overwrite earlier ones: paging and sort, menu flags and fixed parameters,
     * search, quick switch, scan, module switch, my-pick, and last the intent parameters.
     * Conditions from all sources are appended to one list.
     */
    private fun getSearchParameters() : MutableMap<String, Any?> {
        val dictionaryParameters : MutableMap<String, Any?> = mutableMapOf()
        val searchCondition: MutableList<Any> = mutableListOf()
        // Requires a loaded viewModel; view flags add fixed state conditions.
        if (this.viewModel!!.data.parseString("materialApplyState") == "true") { // "物料申请"表单按状态过滤
            val jsonString = """{"searchFieldName":"materialApplyState","dbType":"java.lang.Integer","searchFieldOperation":"eq","searchFieldValue":"2"}""".trimIndent()
            searchCondition.add(jsonString.toJSONObject())
        }
        if (this.viewModel!!.data.parseString("state") == "true") { // "有效状态过滤"
            // The list interpolates as JSON text, so the value becomes [2, 3].
            searchCondition.add("""{"searchFieldName":"state","dbType":"java.lang.Integer","searchFieldOperation":"in","searchFieldValue":${listOf("2", "3")}}""".trimIndent().toJSONObject())
        }

        dictionaryParameters["page"] = this.page
        // Pages hold 10 rows: page 2 gives start 10 and limit 10.
        dictionaryParameters["start"] = (this.page - 1) * 10
        dictionaryParameters["limit"] = 10
        dictionaryParameters["sort"] = "dateCreated"

        dictionaryParameters["module_id"] = ModuleHelper.getUnderLineModuleId(this.moduleId)
        dictionaryParameters["moduleId"] = ModuleHelper.getUnderLineModuleId(this.moduleId)

        val view = this.viewModel
        val menu = this.menuModel

        // customer_owner_history sends no sort, my_task_wf sorts by createTime, and otherwise the
        // view's default sort field replaces dateCreated.
        if (this.moduleId == "customer_owner_history") {
            dictionaryParameters.remove("sort")
        } else if (this.moduleId == "my_task_wf") {
            dictionaryParameters["sort"] = "createTime"
        } else if (view != null && view.defSortField.isNotEmpty()) {
            dictionaryParameters["sort"] = view.defSortField
        }

        //排序方式 asc 升序 desc降序
        if (view != null && view.defSortDir.length > 0) {
            // The sort direction is sent only when the view configures one.
            dictionaryParameters["dir"] = view.defSortDir
        }



        //如果有菜单
        if (this.menuId.isNotEmpty() && menu != null) {
            // Menu flags are sent only when menuId came from the intent; a menu picked only
            // through the menu switch leaves menuId empty.
            if (menu.isExcludeEmp) {
                dictionaryParameters["isExcludeEmp"] = true
            }
            if (menu.isViewAllDeptData) {
                dictionaryParameters["isViewAllDeptData"] = true
            }
            if (menu.onlySearchOwner) {
                dictionaryParameters["onlySearchOwner"] = true
            }
            if (menu.empUpperAndLowerFields.isNotEmpty()) {
                dictionaryParameters["empUpperAndLowerFields"] = menu.empUpperAndLowerFields
            }
            if (menu.relEmpRangeSearchFieldName.isNotEmpty()) {
                dictionaryParameters["relEmpRangeSearchFieldName"] = menu.relEmpRangeSearchFieldName
            }
            if (menu.empRangeFieldName.isNotEmpty()) {
                dictionaryParameters["empRangeFieldName"] = menu.empRangeFieldName
            }
            if (menu.branchRangeType.length > 0) {
                dictionaryParameters["branchRangeType"] = menu.branchRangeType
            }
            //设置固定搜索条件
            val paramsMap = ParametersHelper.parseFixedParameters(menu.fixedParams)
            // Fixed parameters are copied only when they parse.
            if (paramsMap != null) {
                for ((key, value) in paramsMap) {
                    dictionaryParameters[key] = value
                }
            }

            //rule 字段为json数组形式的搜索条件
            if (menu.rule.isNotEmpty()) {
                // The menu rule is a JSON array whose items are added as conditions.
                val ruleConditions = menu.rule.toJSONArray().toJSONList()
                for (condition in ruleConditions) {
                    searchCondition.add(condition)
                }
            }

        }

        for ((key, value) in queryParameters) {
            dictionaryParameters[key] = value
        }

        for ((key, value) in quickSwitchParameters ?: mapOf()) {
            dictionaryParameters[key] = value
        }

        for (condition in queryConditions) {
            searchCondition.add(condition)
        }

        for (condition in filterSearchConditions) {
            searchCondition.add(condition)
        }

        // Scan parameters are used once and cleared below.
        for ((key, value) in scanParameters ?: mutableMapOf()) {
            dictionaryParameters[key] = value
        }
        this.scanParameters = null


        for ((key, value) in switchModuleParameters ?: mutableMapOf()) {
            dictionaryParameters[key] = value
        }

        // My-pick lists ask only for records confirmed by the user.
        if (this.isMyPick) {
            dictionaryParameters["myConfirm"] = true
        }

        for ((key, value) in enterSearchParameters) {
            dictionaryParameters[key] = value
        }

        for (condition in enterSearchConditions) {
            searchCondition.add(condition)
        }

        // Conditions are sent as the list's text form, for example [{…}, {…}], and only when there
        // is at least one.
        if (searchCondition.isNotEmpty()) {
            dictionaryParameters["searchCondition"] = searchCondition.toString()
        }

        if (markFilterSearchConditions.isNotEmpty()) {
            dictionaryParameters["searchLabelCondition"] = markFilterSearchConditions.toString()
        }

        // The elvis chain is non-null when any of these range or ownership keys is present, in
        // which case myAll is removed.
        if ((dictionaryParameters["isExcludeEmp"] ?: dictionaryParameters["isViewAllDeptData"] ?: dictionaryParameters["onlySearchOwner"] ?: dictionaryParameters["empUpperAndLowerFields"] ?: dictionaryParameters["relEmpRangeSearchFieldName"] ?: dictionaryParameters["empRangeFieldName"] ?: dictionaryParameters["myConfirm"]) != null) {
            dictionaryParameters.remove("myAll")
        }
        return dictionaryParameters
    }

    /**
     * Records which rows are expanded, by index, so refreshList can restore them.
     */
    private val itemShowContentHandler: (Boolean, Int) -> Unit = { isExpand, index ->
        if (isExpand) {
            showContentSet.add(index)
        } else {
            showContentSet.remove(index)
        }
    }

    // 从网络读取列表数据
    private fun loadStoreData() {
        // The URL is enterUrl when set, else the view's records URL, else the module's default
        // records URL.
        var url = enterUrl

        if (enterUrl.isEmpty()) {
            viewModel?.let {
                if (!it.recordsUrl.isNullOrEmpty()) {
                    url = UrlHelper.getNormalUrl(it.recordsUrl ?: "")
                }
            }
        }

        if (url.isEmpty()) {
            url = UrlHelper.getRecordUrl(moduleId)
        }
        val parameters = getSearchParameters()
        // The answer closes the header or the footer depending on page, so a failed request still
        // ends the spinner.
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->

            if (page == 1) {
                // page is read when the answer arrives.
                listRefreshLayout?.finishRefresh()
            } else {
                listRefreshLayout?.finishLoadMore()
            }

            if (success && data.parseBoolean("success")) {
                if (page == 1) {
                    // Page 1 replaces the stored rows; later pages append to them.
                    storeModel.setStoreData(data)
                    // The empty view shows only after a first page with no rows.
                    emptyView?.visibility = if (storeModel.dataList.size > 0) View.GONE else View.VISIBLE

                    //  当为我的拾取列表时且没数据时，需要把缺省图往上移
                    if (isMyPick && storeModel.dataList.size == 0) {
                        // In my-pick mode the empty view is moved down to 177 dp, below the task
                        // header.
                        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                        params.topMargin = DeviceHelper.getPixel(this, 177f)
                        emptyView?.layoutParams = params
                    }
                } else {
                    storeModel.addStoreData(data)
                }

                // Once the loaded rows reach the total, for example 30 of 30, load-more is turned
                // off until the next refresh.
                if (storeModel.total <= storeModel.dataList.size) {
                    listRefreshLayout?.setEnableLoadMore(false)
                }

                // The header's tab count is updated from the first page's total.
                if (page == 1 && isMyPick) {
                    myPickHeaderView?.setTaskTitle(moduleId, data.parseInt("total"))
                }
                refreshList()
            } else {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            }
        }
    }

    private fun loasStoreAllData(operationModel: OperationModel) {
        System.out.print("sdfgdsg")
        var url = enterUrl

        // Unlike loadStoreData, the view's records URL takes precedence over enterUrl here.
        viewModel?.let {
            if (!it.recordsUrl.isNullOrEmpty()) {
                url = UrlHelper.getNormalUrl(it.recordsUrl ?: "")
            }
        }

        if (url.isEmpty()) {
            url = UrlHelper.getRecordUrl(moduleId)
        }
        // The same filters are sent without paging: limit -1 and isPage false ask for every
        // matching row.
        val parameters = getSearchParameters().toMutableMap()
        parameters.remove("page")
        parameters.remove("start")
        parameters.put("limit", -1)
        parameters.put("isPage", false)

        val dialog = WaitDialog.showProgressDialog(this, null)
        // The answer and the wait dialog go to LoadStoreAllDataCallback together with the
        // operation.
        HttpRequestHelper.requestOfBgThreadPost(url, parameters, LoadStoreAllDataCallback(this, dialog, operationModel))
    }

    private fun loadStoreDataFormSqliteSearch(key: String) {
        SQLManger.initCreateTable(this)
        // Single quotes are doubled so the key stays inside the string literal
        val sql = "select *from ${viewModel!!.viewId!!.lowercase()} where key like '%${key.replace("'", "''")}%'"

        val items = SQLManger.readRecordsList(this, sql)

        var total = "0"
        var summaryList: List<JSONObject> = listOf()

        // The row count becomes the total, and the summary comes from the first row.
        if (items.size > 0) {
            total = items.size.toString()
            summaryList = items[0].get("summary")?.toJSONArray()?.toJSONList() ?: listOf()
        }


        var dataList = mutableListOf<JSONObject>()
        for (itemDictionary in items) {
            // Each row's data column holds one record as JSON text; an unparsable value gives an
            // empty object.
            val itemData = itemDictionary.get("data")?.toJSONObject() ?: JSONObject()
            dataList.add(itemData)
        }
        // 刷新UI
        storeModel.setStoreData1(dataList, total, summaryList)
        // Search results replace the list in one step; there is no load-more for them.
        emptyView?.visibility = if (storeModel.dataList.size > 0) View.GONE else View.VISIBLE
        //  当为我的拾取列表时且没数据时，需要把缺省图往上移
        if (isMyPick && storeModel.dataList.size == 0) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.topMargin = DeviceHelper.getPixel(this, 177f)
            emptyView?.layoutParams = params
        }

        refreshList()

    }


    private fun loadStoreDataFormSqlite(tableName: String) {

        SQLManger.initCreateTable(this)
        // Pages of 10 rows, newest id first: page 3 reads LIMIT 20,10, the 21st to 30th rows.
        val sql = "SELECT * FROM $tableName ORDER BY id DESC LIMIT ${(page - 1)*10},10"
        val items = SQLManger.readRecordsList(this, sql)


        // Closes the header or footer as loadStoreData does for server answers.
        if (page == 1) {
            listRefreshLayout?.finishRefresh()
        } else {
            listRefreshLayout?.finishLoadMore()
        }

        var total = "0"
        var summaryList: List<JSONObject> = listOf()
        if (items.size > 0) {
            // The total is stored on each row; the first row's value is used, and a missing value
            // gives an empty string.
            total = items.get(0).get("total") ?: ""
            summaryList = items[0].get("summary")?.toJSONArray()?.toJSONList() ?: listOf()
        }

        var dataList = mutableListOf<JSONObject>()
        for (itemDictionary in items) {

            val itemData = itemDictionary.get("data")?.toJSONObject() ?: JSONObject()
            // The local row id is copied into the record as sql_id so a later delete can find its
            // row.
            itemData.put("sql_id", itemDictionary.get("id")?.toInt() ?: 0)
            dataList.add(itemData)
        }


        // 刷新UI

        if (page == 1) {

            // dicData keeps the raw local rows at the same indices as dataList; updateRowData
            // reads the row id from it.
            storeModel.setDicData(items)
            storeModel.setStoreData1(dataList, total, summaryList)

            emptyView?.visibility = if (storeModel.dataList.size > 0) View.GONE else View.VISIBLE
            //  当为我的拾取列表时且没数据时，需要把缺省图往上移
            if (isMyPick && storeModel.dataList.size == 0) {
                val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                params.topMargin = DeviceHelper.getPixel(this, 177f)
                emptyView?.layoutParams = params
            }
        } else {
            storeModel.addDicData(items)
            storeModel.addStoreData1(dataList)
        }


        // The same load-more cut-off as the server path.
        if (storeModel.total <= storeModel.dataList.size) {
            listRefreshLayout?.setEnableLoadMore(false)
        }

        refreshList()

    }

    /**
     * Rebuilds item models for every stored row, so selection and expand flags are restored from
     * the row sets each time.
     */
    fun refreshList() {

        var modelList = mutableListOf<ListListItemModel>()
        val fieldSet = viewModel?.fieldSet ?: listOf()
        for ((index, obj) in storeModel.dataList.withIndex()) {

            val itemModel: ListListItemModel =
            if (moduleId == "notify") {
                // Notification rows use their own item layout.
                ListListItemModel(obj,true)
            } else {
                    ListListItemModel(moduleId, fieldSet, obj)
                }


            // Preselected rows count as selected and qualified without a tap.
            if (enterSelectValues.contains(obj.parseString("id"))) {
                itemModel.isSelected = true
                qualifiedRowsSet.add(index)
            }

            val imgUrlDic = viewModel?.calculateRowColor(obj)
            if (imgUrlDic != null && imgUrlDic.isNotEmpty()) {
                // The map must carry an Int under "color" and a String under "url".
                itemModel.rowColor = imgUrlDic["color"] as Int
                itemModel.imageUrl = imgUrlDic["url"] as String
            }

            // Multi-select shows check boxes on every row.
            if (selectType == 2) {
                itemModel.isCheck = true
            }

            if (selectedRowsSet.contains(index)) {
                itemModel.isSelected = true
            }

            if (showContentSet.contains(index)) {
                itemModel.isShowContent = true
            }
            itemModel.isLogoHidden = viewModel?.isLogoHidden ?: false

            modelList.add(itemModel)
        }
        // In multi-select the bar shows the qualified count, for example three rows give
        // "text（3）"; with no current operation the method returns here without building the list.
        if (selectType == 2) {
            currentOperation ?: return
            batchOperationView?.setTitleText(
                    text = currentOperation!!.text + "（" + qualifiedRowsSet.size.toString() + "）")
        }

        // The summary header and a new adapter are built only for the first page; later pages pass
        // the full model list to the existing adapter.
        if (page == 1) {
            listHeaderView?.setSummary(storeModel.total.toString(), storeModel.summaryList, moduleModel)

            val listViewType = viewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM

            listAdapter = ListListAdapter(this, listViewType, modelList)
            if (listViewType == ViewModel.ListViewStyle.FOUR_ITEM) {
                // Only the FOUR_ITEM style can expand rows, so only it gets the expand handler.
                listAdapter?.bindItemShowContent(itemShowContentHandler)
            }
            listView?.adapter = listAdapter
        } else {
            listAdapter?.updateModelList(modelList)
        }

        // The swipe menus are rebuilt after each list change because they depend on the row data.
        refreshLeftSwipeMenu()
    }

    private fun refreshLeftSwipeMenu() {
        val operationModelList = moduleModel?.operationList ?: listOf()

        // Each row's menu is built from that row's data; menu.viewType is used as the row
        // position, and a missing row gives an empty object.
        val creator = SwipeMenuCreator { menu ->
            // 根据data定制 左滑列表、
            val data = storeModel.dataList.getOrNull(menu.viewType) ?: JSONObject()
            // The helper filters the module's operations by row data and filterOperationIds, so
            // rows can show different buttons.
            val items = OperationHelper.getLeftSwipeOperations(operationModelList, data, filterOperationIds)

            for (i in 0 until items.size) {
                val (_, operation) = items[i]

                val swipeItem = SwipeMenuItem(this)
                // The id is the pair's first value, which the click listener uses as the index
                // into moduleModel.operationList.
                swipeItem.id = items[i].first
                // Delete is always the red button; the other buttons alternate grey and orange by
                // their position.
                if (operation.operationId == "delete") {
                    swipeItem.background = ColorDrawable(Color.rgb(0xFF, 0x32, 0x33)) // 0xFF3233
                } else {
                    swipeItem.background =
                            if (i % 2 == 0) ColorDrawable(Color.rgb(0xC0, 0xC0, 0xC5)) // 0xC0C0C5
                            else ColorDrawable(Color.rgb(0xFF, 0x92, 0x27)) // 0xFF9227
                }
                // Sizes are given in dp and turned into pixels by getPxi.
                swipeItem.width = getPxi(80f)
                swipeItem.title = operation.text
                swipeItem.titleColor = Color.WHITE
                swipeItem.titleSize = getPxi(16f)
                menu.addMenuItem(swipeItem)

            }
        }
        listView?.setMenuCreator(creator)
    }

    /**
     * Menu operation ids are used when present, else the view's ids; a perigon item replaces an
     * empty list or narrows the list to shared ids, for example menu [a, b, c] and perigon [b, d]
     * give [b].
     */
    private fun getOperationList(): List<OperationModel> {
        val operationList = moduleModel?.operationList ?: return listOf()

        var commonOperationIds: MutableList<String> = mutableListOf()
        val viewOperationIds = viewModel?.operationIds ?: listOf<String>()
        val menuOperationIds = menuModel?.operationIds ?: listOf<String>()
        val perigonOperationIds = enterPerigonItemModel?.operationIds ?: listOf<String>()

        if (menuOperationIds.isNotEmpty()) {
            commonOperationIds = menuOperationIds.toMutableList()
        } else if (viewOperationIds.isNotEmpty()) {
            commonOperationIds = viewOperationIds.toMutableList()
        }

        if (perigonOperationIds.isNotEmpty()) {
            if (commonOperationIds.isEmpty()) {
                commonOperationIds = perigonOperationIds.toMutableList()
            } else {
                commonOperationIds.retainAll(perigonOperationIds)
            }
        }
        // Stored as a side effect; the swipe menus and the detail screens use it too.
        filterOperationIds = commonOperationIds

        // My-pick lists keep only ids containing "pick" and add the fixed my-pick operation ids.
        if (isMyPick) {
            val operationIds = filterOperationIds.filter {
                it.contains("pick")
            }.toMutableList()
            val myPickOperationIds = OperationHelper.myPickOperationList.toMutableList()
            operationIds.forEach {
                myPickOperationIds.add(it)
            }
            filterOperationIds = myPickOperationIds.toList()
        }


        // The final list depends on the view, the module's operations and the filtered ids.
        return OperationHelper.getListOperations(viewId, operationList, filterOperationIds)
    }


    private fun didSelectRowOfShow(index: Int) {
        // A tap on a row that no longer exists does nothing.
        if (storeModel.dataList.size <= index) {
            return
        }
        val obj = storeModel.dataList[index]
        // Notifications, bulletins, workflow tasks and attendance rows open their own screens
        // instead of the generic detail screen.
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
            // Tasks not on the history tab load their source data first; history rows use the
            // generic detail path.
            showMyTaskWFOfLoadSourceData(obj) // 加载流程的源数据
            return
        }
        /*** 考勤数据的特殊处理*/
        if (moduleId == "atd_data") {
            viewAtdData(obj)
            return
        }

        // Remembered so the record returned by the detail screen updates this row.
        showRowIndex = index

        // The detail view defaults to the module id in small hump form plus "mview".
        var mobileViewView = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"

        val tMobileViewView = enterPerigonItemModel?.mobileViewId
        val tPerigonViewView = enterPerigonItemModel?.childPerigonViewId
        // A perigon item's mobile view wins; otherwise the menu's view, and for plan summaries the
        // view matching the list's suffix.
        if (enterPerigonItemModel != null && tMobileViewView != null && !tMobileViewView.isEmpty()) {
            mobileViewView = enterPerigonItemModel?.mobileViewId ?: ""
        } else {
            // 从 菜单上获取到的视图相关配置
            if (menuModel?.mobileViewView != null && menuModel!!.mobileViewView!!.isNotEmpty()) {
                mobileViewView = menuModel?.mobileViewView ?: ""
            }
            // 计划总结详情页比较特殊，需要特殊处理
            else if (moduleId == "plan_summary") {
                // For example viewId "plansummarymlistweek" ends in "week" and opens
                // planSummaryMViewWeek.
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
        // A view computed from the row's own rules overrides all the choices above.
        if (newMobileViewView != null && !newMobileViewView.isEmpty()) {
            mobileViewView = newMobileViewView
        }

        // A detail view the module does not define stops the tap with a hint.
        if (moduleModel != null && !moduleModel!!.containsView(mobileViewView)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }


        var perigonViewView: String = ""
        // The related view follows the same order: perigon item, menu, then the module's default.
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


        // The stored preference chooses between the form screen and the record screen; only the
        // record screen gets the row index and list view id.
        if (SharedPreferencesHelper.getKeepFormView(this)) {
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", mobileViewView)
            intent.putExtra("PERIGON_VIEW_ID", perigonViewView)
            intent.putExtra("FORM_VALUES", obj.toString())
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_FILTER_OPERATION_IDS", filterOperationIds.toJSONArray().toString())
            startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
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
            startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
        }
    }

    private fun didSelectRowOfSingle(index: Int) {
        // Out-of-range taps return without a result.
        if (storeModel.dataList.size <= index) {
            return
        }
        var obj = storeModel.dataList[index]

        // 客户共享模块通过全维度跳转进入时，返回记录中的客户
        if (moduleId == "customer_share" && switchModuleParameters != null) {
            // A shared-customer row opened through the module switch returns its nested customer,
            // so the caller receives a customer record.
            obj = obj.parseJSONObject("customer")
        }

        // The record is returned under two keys and the screen closes.
        val data = Intent()
        data.putExtra("FIELD_VALUE", obj.toString())
        data.putExtra("RECORD_DATA", obj.toString())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun didSelectRowOfMulti(index: Int) {
        if (storeModel.dataList.size <= index) {
            return
        }
        // Selection only works inside an operation's batch mode.
        currentOperation?.let { _currentOperation ->
            val obj = storeModel.dataList[index]
            // A row failing the operation's condition cannot be selected at all.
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
                // Only selected rows that pass the condition count as qualified and are sent on
                // confirm.
                if (item.isSelected && !_currentOperation.isForbidden(obj))
                    qualifiedRowsSet.add(index)
                else
                    qualifiedRowsSet.remove(index)
                // The bar shows the qualified count after each toggle.
                batchOperationView?.setTitleText(_currentOperation.text + "（${qualifiedRowsSet.size}）")
            }
        }
    }

    private fun operationAddMethod(operation: OperationModel) {
        // The form view defaults to the module id in small hump form plus "madd"; plan summary
        // day, week and month adds get their own views, and the operation's viewViewId overrides
        // both.
        var smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(moduleId)
        var viewView = "${smallHumpModuleId}madd"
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
        // A view the module lacks stops the add with a hint.
        if (moduleModel != null && !moduleModel!!.containsView(viewView)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)

            return
        }
        // Initial values combine the caller's values, the menu rule's values and any OCR values;
        // later sources overwrite earlier keys.
        var initValues = this.enterInitValues
        if (initValues == null) {
            initValues = JSONObject()
        }
        val parseRuleToInitValues = menuModel?.parseRuleToInitValues()
        if (parseRuleToInitValues != null) {
            initValues.addAll(parseRuleToInitValues)
        }
        // OCR values are used once and cleared.
        ocrInitValues?.let {
            initValues.addAll(it.clone())
            this.ocrInitValues = null
        }
        // An empty submit URL is passed as empty so the form uses its own default.
        val submitUrl = if (operation.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operation.submitUrl)
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewView)
        intent.putExtra("FORM_VALUES", initValues.toString())
        intent.putExtra("ENTER_URL", submitUrl)
        // In this class FORM_OPERATION_TYPE is 1 for new records, 2 for single edits and task or
        // transfer forms, and 4 for batch updates.
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
    }

    private fun operationOCRMethod(operation: OperationModel) {
        val actionSheetDialog = ActionSheetDialog2(this)
        actionSheetDialog.addAction(LanguagesHelper.sheetCamera) {
            val photoFile = ExternalStorageHelper.createPhotoPath(this)
            this.ocrFilePath = photoFile
            val takePhotoIntent = PhotoHelper.goCamera(this, photoFile)
            // The operation is stored only when the camera can start, so ocrParsePicture later
            // knows what to open.
            if (takePhotoIntent != null) {
                currentOperation = operation
                startActivityForResult(takePhotoIntent, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        actionSheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val albumIntent = PhotoHelper.goAlbum(this)
            if (albumIntent != null) {
                currentOperation = operation
                startActivityForResult(albumIntent, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        actionSheetDialog.show()
    }

    private fun operationOutPageMethod(operation: OperationModel) {
        // An out-page operation needs a configured URL.
        var baseURL = operation.submitUrl
        if (baseURL.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        // Parameters come from the operation's init conditions evaluated against an empty record.
        var parameters = operation.parseInitConditionsToParameters(JSONObject())
        // Parameters are appended as key=value pairs without encoding; a base with no "?" and
        // parameters {a: 1} becomes base?a=1, the trailing "&" or a lone "?" being trimmed.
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
        // The scan result comes back under the "result" extra for REQUEST_CODE_SCAN.
        startActivityForResult(intent, REQUEST_CODE_SCAN)
    }

    private fun operationScanCardMethod(operation: OperationModel) {
        val photoFile = ExternalStorageHelper.createPhotoPath(this)
        // The file is remembered because the camera result carries no path.
        this.cardFilePath = photoFile
        val takePhotoIntent = PhotoHelper.goCamera(this, photoFile)
        if (takePhotoIntent != null) {
            startActivityForResult(takePhotoIntent, REQUEST_CODE_SCAN_CARD)
        }
    }

    private fun operationVisitScheduleMethod(operation: OperationModel) {
        val intent = Intent(this, Schedule2Activity::class.java)
        // Opens the schedule screen in its type 3 mode with the operation's text as title.
        intent.putExtra("SCHEDULE_TYPE", 3)
        intent.putExtra("ENTER_TITLE", operation.text)
        startActivity(intent)
    }

    private fun operationBatchMethod(operation: OperationModel) {
        // Batch mode: selectType 2 turns on check boxes, the title and search bars give way to the
        // batch bar, and the list is rebuilt.
        this.selectType = 2
        currentOperation = operation
        titleView?.visibility = View.GONE
        searchOperationBar?.visibility = View.GONE
        batchOperationView?.visibility = View.VISIBLE

        // The count starts from rows already selected.
        batchOperationView?.setTitleText(operation.text + "（${selectedRowsSet.size}）")
        refreshList()
    }


    internal fun batchOperationOutsideRecordMethod(operationModel: OperationModel,
                                                   list: List<JSONObject>) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // Outside-record forms belong to the outsite_record module, loaded before the view check;
        // batch mode closes whatever the result.
        ModuleHelper.getModule(this, "outsite_record", { moduleModel: ModuleModel? ->
            waitDialog.dismiss()
            //关闭视图
            closeBatchOperationView()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            } else {
                //配置文件有没有问题
                val view = when (operationModel.operationId) {
                    "signout" -> "outsiteRecordSignout"
                    "reach" -> "outsiteRecordReach"
                    "depart" -> "outsiteRecordDepart"
                    else -> "outsiteRecordSignOn"
                }
                // Each operation id has its own form view, and sign-on is used for any other id.
                if (!moduleModel.containsView(view)) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                } else {
                    val url = when (operationModel.operationId) {
                        "signout" -> UrlHelper.insertSignOutRecordUrl(moduleId)
                        "reach" -> UrlHelper.insertReachRecordUrl(moduleId)
                        "depart" -> UrlHelper.insertDepartRecordUrl(moduleId)
                        else -> UrlHelper.insertSignOnRecordUrl(moduleId)
                    }
                    val ids = list.map { it.parseString("id") }
                    // Record ids are sent as JSON array text in ENTER_SUBMIT_PARAMETERS.
                    val formVaue = mapOf("ids" to ids.toJSONArray().toString())
                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("MODULE_ID", "outsite_record")
                    intent.putExtra("VIEW_ID", view)
                    intent.putExtra("ENTER_URL", url)
                    intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
                    intent.putExtra("FORM_OPERATION_TYPE", 1)
                    intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                    intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                    startActivity(intent)
                }
            }
        })
    }

    internal fun batchOperationCompleteTaskMethod(operationModel: OperationModel,
                                                  list: List<JSONObject>) {
        //关闭视图
        closeBatchOperationView()
        //判断布局有没有问题
        if (operationModel.viewViewId.isEmpty() || moduleModel != null && !moduleModel!!.containsView(
                        operationModel.viewViewId)) {
            // Batch mode is already closed, so a missing view or URL only shows a hint.
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        } else {
            if (operationModel.submitUrl.isEmpty()) {
                Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            } else {
                val url = UrlHelper.getNormalUrl(operationModel.submitUrl)
                val taskIds = list.map { it.parseString("id") }
                // Task ids are sent as a JSON list under taskIds.
                val formVaue = mapOf("taskIds" to taskIds)
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", operationModel.viewViewId)
                intent.putExtra("ENTER_URL", url)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                startActivity(intent)
            }
        }
    }

    private fun batchOperationTransferMethod(operationModel: OperationModel,
                                             list: List<JSONObject>) {
        // Outside the customer module a transfer is a plain batch edit.
        if (moduleId != "customer") {
            batchOperationModifyMethod(operationModel, list)
        } else {
            val waitDialog = WaitDialog.showProgressDialog(this, "")
            // The customer transfer form's view configuration comes from the server and is set on
            // the module before the form opens.
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.customerTransferObjectUrl,
                    null,
                    { success: Boolean, jsonObject: JSONObject ->
                        waitDialog.dismiss()
                        closeBatchOperationView()
                        moduleModel?.setViewOfCustomerTransferObject(jsonObject)
                        val url = UrlHelper.transferUrl(moduleId)
                        val customerIds = list.map { it.parseString("id") }
                        val formVaue = mapOf("customerIds" to customerIds)
                        val intent = Intent(this, FormActivity::class.java)
                        intent.putExtra("MODULE_ID", moduleId)
                        intent.putExtra("VIEW_ID", "customerMTransferObject")
                        intent.putExtra("ENTER_URL", url)
                        intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
                        intent.putExtra("FORM_OPERATION_TYPE", 2)
                        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                        startActivity(intent)
                    })
        }
    }

    private fun batchOperationCreateFareClaimsMethod(operationModel: OperationModel,
                                                     list: List<JSONObject>) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // Fare claims are created in their own module, loaded first.
        ModuleHelper.getModule(this, "fare_claims", { moduleModel: ModuleModel? ->
            waitDialog.dismiss()
            //关闭视图
            closeBatchOperationView()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            } else {
                //配置文件有没有问题
                if (!moduleModel.containsView("fareClaimsMAdd")) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                } else {
                    // The picked records become the claim's detail rows.
                    val formVaue = mapOf("detail" to list.toJSONArray())
                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("MODULE_ID", "fare_claims")
                    intent.putExtra("VIEW_ID", "fareClaimsMAdd")
                    intent.putExtra("FORM_VALUES", formVaue.toJSONObject().toString())
                    intent.putExtra("FORM_OPERATION_TYPE", 1)
                    intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                    intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                    startActivity(intent)
                }
            }
        })
    }

    internal fun batchOperationToReadMethod(operationModel: OperationModel,
                                            list: List<JSONObject>) {
        // Notifications are marked read on the server, then the stored unread count and the
        // launcher badge drop by the number of ids, whatever the result.
        val ids = list.map { it.parseString("id") }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        NotifyHelper.notifyToRead(ids, {
            waitDialog.dismiss()
            closeBatchOperationView()
            val num = getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", 0) - ids.size
            val editor = getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit()
            editor.putInt("BagerNum", num)
            editor.commit()
            BadgerManager.setBadgeNum1(this, num)
            // The list reloads only after a successful mark.
            if (it) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                listRefreshLayout?.autoRefresh()
            } else {
                Global.showMessage(LanguagesHelper.errorOperationFailure)
            }
        })
    }

    private fun batchOperationSelectListMultiFieldMethod(operationModel: OperationModel,
                                                         list: List<JSONObject>) {
        val intent = Intent()
        // The picked records go back to the caller as one JSON array and the screen closes.
        intent.putExtra("FIELD_VALUE", list.toJSONArray().toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    internal fun batchOperationSKMethod(operationModel: OperationModel,
                                        list: List<JSONObject>) {
        val module = operationModel.viewModuleId
        val view = operationModel.viewViewId
        // Each record is mapped through the operation's init conditions; a null mapping gives an
        // empty object, so detail keeps one entry per record.
        val detailValues = list.map { operationModel.parseInitConditionsToInitValues(it) ?: JSONObject() }
        val formValue = JSONObject()
        formValue.putAny("detail", detailValues.toJSONArray())
        val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(
                operationModel.submitUrl)
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", module)
        intent.putExtra("VIEW_ID", view)
        intent.putExtra("FORM_VALUES", formValue.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        startActivity(intent)
        closeBatchOperationView()
    }

    private fun batchOperationFareMethod(operationModel: OperationModel,
                                         list: List<JSONObject>) {
        val module = operationModel.viewModuleId
        val view = operationModel.viewViewId
        // Same flow as batchOperationSKMethod, for fare operations.
        val detailValues = list.map { operationModel.parseInitConditionsToInitValues(it) ?: JSONObject() }
        val formValue = JSONObject()
        formValue.putAny("detail", detailValues.toJSONArray())
        val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(
                operationModel.submitUrl)
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", module)
        intent.putExtra("VIEW_ID", view)
        intent.putExtra("FORM_VALUES", formValue.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        startActivity(intent)
        closeBatchOperationView()
    }
    
    internal fun batchOperationDeleteMethod(onerationModel: OperationModel,
                                            list: List<JSONObject>) {
        // Deletion waits for the user's confirmation, handled by
        // BatchOperationDeleteClickListener.
        AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindBatchDeleteRecordMessage).setNegativeButton(LanguagesHelper.remindCancel, LeftSwipeNoOpClickListener).setPositiveButton(LanguagesHelper.remindConfirm, BatchOperationDeleteClickListener(this, list, onerationModel)).show()
    }
    
    private fun batchOperationModifyMethod(operationModel: OperationModel,
                                           list: List<JSONObject>) {
        //关闭视图
        closeBatchOperationView()
        //判断布局有没有问题
        if (operationModel.viewViewId.isEmpty() || moduleModel != null && !moduleModel!!.containsView(
                        operationModel.viewViewId)) {
            // Batch mode is closed before the view check, so a missing view ends the operation.
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        } else {
            val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(
                    operationModel.submitUrl)
            val ids = list.map { it.parseString("id") }
            // Ids go as JSON array text, for example ["1","2"].
            val formVaue = mapOf("ids" to ids.toJSONArray().toString())
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", operationModel.viewViewId)
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 4)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
            // Batch updates return with REQUEST_CODE_BATCH_UPDATE, which reloads the list.
            startActivityForResult(intent, REQUEST_CODE_BATCH_UPDATE)
        }
    }

    private fun batchOperationConfirmUpdateMethod(operationModel: OperationModel,
                                                  list: List<JSONObject>) {
        closeBatchOperationView()
        // Batch labels keep the chosen ids for addMarkViewConfirmHandle and open the mark panel
        // instead of a dialog.
        if (operationModel.operationId == "batchlabel") {
            ids = list.map { it.parseString("id") }
            initAddMarkView()
        } else {
            // The configured confirm text is used, or a default message built from the operation's
            // text.
            val confirmText = operationModel.confirmText
            val msg = if (confirmText.isEmpty()) LanguagesHelper.remindCustomConfirmMessage(
                    operationModel.text) else confirmText
            AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(msg).setNegativeButton(LanguagesHelper.remindCancel, LeftSwipeNoOpClickListener).setPositiveButton(LanguagesHelper.remindConfirm, BatchOperationConfirmClickListener(this, operationModel, list)).show()
        }
    }


    /**
     * The service check answers LeftSwipeOperationCallback, which offers a refresh when the
     * operation is forbidden for the row and otherwise dispatches it.
     */
    private fun leftSwipeOperationMethod(operationModel: OperationModel, record: JSONObject, position: Int) {
        val dialog = WaitDialog.showProgressDialog(this, "")
        // The check runs against the service, so a wait dialog covers it until the callback
        // answers.
        operationModel.isForbiddenOfService(record, LeftSwipeOperationCallback(this, dialog, record, operationModel, position))
    }

    internal fun leftSwipeOperationUpdateMethod(operationModel: OperationModel, record: JSONObject) {
        // The edit view defaults to the module id in small hump form plus "medit"; mobile
        // operations use their own view, complete uses "mcomplete", and a row rule overrides all
        // of them.
        var viewId = ModuleHelper.getSmallHumpModuleId(moduleId)
        viewId += "medit"
        if (operationModel.enableMobile) {
            viewId = operationModel.viewViewId
        } else if (operationModel.operationId == "complete") {
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId)
            viewId += "mcomplete"
        }
        val calculateViewId = operationModel.calculateRowEditViewId(record)
        if (!calculateViewId.isNullOrEmpty()) {
            viewId = calculateViewId
        }
        // An empty or unknown view stops the edit with a hint.
        if (viewId.isEmpty() || moduleModel != null && !moduleModel!!.containsView(viewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // A configured submit URL wins; complete without one uses the module's complete URL.
        var enterUrl = ""
        if (operationModel.submitUrl.isNotEmpty()) {
            enterUrl = UrlHelper.getNormalUrl(operationModel.submitUrl)
        } else if (operationModel.operationId == "complete") {
            enterUrl = UrlHelper.completeUrl(moduleId)
        }
        val parameters = mutableMapOf<String, Any?>()
        var formOperationType = 2
        // Many-record operations on one row are sent as a batch of one: id "42" gives ids ["42"]
        // and type 4.
        if (operationModel.optRecordType == OperationModel.OperationRecordType.MANY) {
            parameters += "ids" to "[\"" + record.parseString("id") + "\"]"
            formOperationType = 4
        } else if (operationModel.operationId.lowercase().endsWith("re-audit")) {
            // Operation ids ending in "re-audit" add isReAudit.
            parameters += "isReAudit" to true
        }
        // A row inserted offline is still only local, so its form opens as a new record.
        if (record.parseBoolean("location_offline_insert")) {
            //离线编辑
            formOperationType = 1
        }

        val intent = Intent(this, FormActivity::class.java).apply {
            putExtra("MODULE_ID", moduleId)
            putExtra("VIEW_ID", viewId)
            putExtra("FORM_VALUES", record.toString())
            putExtra("ENTER_URL", enterUrl)
            putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
            putExtra("FORM_OPERATION_TYPE", formOperationType)
            putExtra("ENTER_MENU_TEXT", menuModel?.title)
            putExtra("ENTER_OPERATION_ID", operationModel.id)
        }
        // Offline-inserted rows return through the show-row branch, which updates the row at
        // showRowIndex; other edits reload through the batch-update branch.
        if (OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId) && record.parseBoolean("location_offline_insert")) {
            startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
        } else {
            startActivityForResult(intent, REQUEST_CODE_BATCH_UPDATE)
        }
    }

    internal fun leftSwipeOperationInsertAndCopyMethod(operationModel: OperationModel, record: JSONObject) {
        var targetModuleId = ""
        var targetViewId = ""
        // Mobile operations name their own target; follow, revisit, feedback and finance income
        // add a suffix to the module id, and fare claims use a fixed module and view.
        if (operationModel.enableMobile) {
            targetModuleId = operationModel.viewModuleId
            targetViewId = operationModel.viewViewId
        } else if (operationModel.operationId == "follow") {
            targetModuleId = moduleId + "_follow"
            targetViewId = ModuleHelper.getSmallHumpModuleId(targetModuleId)
            targetViewId += "MAdd"
        } else if (operationModel.operationId == "revisit") {
            targetModuleId = moduleId + "_revisit"
            targetViewId = ModuleHelper.getSmallHumpModuleId(targetModuleId)
            targetViewId += "MAdd"
        } else if (operationModel.operationId == "feedback") {
            targetModuleId = moduleId + "_feed_back"
            targetViewId = ModuleHelper.getSmallHumpModuleId(targetModuleId)
            targetViewId += "MAdd"
        } else if (operationModel.operationId == "financeincome") {
            targetModuleId = moduleId + "_income"
            targetViewId = ModuleHelper.getSmallHumpModuleId(targetModuleId)
            targetViewId += "MAdd"
        } else if (operationModel.operationId == "createfareclaims") {
            targetModuleId = "fare_claims"
            targetViewId = "fareClaimsMAdd"
        }
        // Operations with no target stop with a hint.
        if (targetModuleId.isEmpty() || targetViewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val dialog = WaitDialog.showProgressDialog(this, "")
        val finalTargetModuleId = targetModuleId
        val finalTargetViewId = targetViewId
        // The target module is loaded before its view is checked.
        ModuleHelper.getModule(this, targetModuleId) { findedModule: ModuleModel? ->
            dialog.dismiss()
            if (findedModule == null) {
                //查找不到子模块
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            //查找不到视图
            if (!findedModule.containsView(finalTargetViewId)) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            //初始过滤条件
            val initValues: JSONObject
            // A copy clones the record without its id, so the form creates a new record.
            if (operationModel.optType == OperationModel.OperationType.COPY) {
                val oldValues = record.clone()
                oldValues.remove("id")
                initValues = oldValues
            } else {
                // Other operations nest the current record under its module name and add values
                // from the module's and the operation's init conditions.
                initValues = JSONObject()

                //将当前数据作为新建数据初始值
                initValues.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this@ListActivity2.moduleId), record)

                //获取从父模块过滤条件得到的子模块过滤条件
                val mapFromCurrentModuleConditions = moduleModel?.parseInitConditionsToInitValues(record)
                if (mapFromCurrentModuleConditions != null) {

                    initValues.addAll(mapFromCurrentModuleConditions)
                }

                var mapFromCurrentConditions: JSONObject? = operationModel.parseInitConditionsToInitValues(record)
                if (mapFromCurrentConditions == null) mapFromCurrentConditions = JSONObject()
                initValues.addAll(mapFromCurrentConditions)
                // Revisits are created with revisitType 6.
                if (operationModel.operationId == "revisit") {
                    //标识回访类型
                    initValues.putAnyOfCrude("revisitType", 6)
                }
                // Fare operations also get one detail row built from the operation's conditions.
                if (operationModel.operationId == "createfareclaims" || operationModel.operationId == "fare") {
                    if (mapFromCurrentConditions != null) {
                        initValues.putAnyOfCrude("detail", listOf(mapFromCurrentConditions).toJSONArray())
                    } else {
                        initValues.putAnyOfCrude("detail", listOf(record).toJSONArray())
                    }
                }

                //OCR带回的数据
                if (ocrInitValues != null) {
                    //将ocr初始值添加到初始条件
                    initValues.addAll(this@ListActivity2.ocrInitValues!!.clone())
                    //清空缓存
                    ocrInitValues = null
                    // OCR values are used once and the waiting swipe row is forgotten.
                    leftSwipeRecord = null
                }
            }
            val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operationModel.submitUrl)
            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", finalTargetModuleId)
            intent.putExtra("VIEW_ID", finalTargetViewId)
            intent.putExtra("FORM_VALUES", initValues.toString())
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
            // Only copies into the same module wait for a result, so the list reloads with the new
            // row.
            if (operationModel.optType == OperationModel.OperationType.COPY && finalTargetModuleId == moduleId)
                startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
            else
                startActivity(intent)
        }
    }

    internal fun leftSwipeOperationOCRMethod(operationModel: OperationModel, record: JSONObject) {
        val sheetDialog = ActionSheetDialog2(this)
        // Stores the operation and row only when the camera or gallery can start; ocrParsePicture
        // then opens the insert form for this row.
        sheetDialog.addAction(LanguagesHelper.sheetCamera) {
            val ocrFile = ExternalStorageHelper.createPhotoPath(this@ListActivity2)
            this@ListActivity2.ocrFilePath = ocrFile
            val cameraIntent = PhotoHelper.goCamera(this@ListActivity2, ocrFile)
            if (cameraIntent != null) {
                this@ListActivity2.currentOperation = operationModel
                this@ListActivity2.leftSwipeRecord = record
                startActivityForResult(cameraIntent, REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE)
            }
        }
        //读取相册
        sheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            // Same as the camera path, for an image picked from the gallery.
            val albumIntent = PhotoHelper.goAlbum(this)
            if (albumIntent != null) {
                this@ListActivity2.currentOperation = operationModel
                this@ListActivity2.leftSwipeRecord = record
                startActivityForResult(albumIntent, REQUEST_CODE_OCR_ACTION_GET_CONTENT)
            }
        }
        sheetDialog.show()
    }

    internal fun leftSwipeOperationOutPageMethod(operationModel: OperationModel, record: JSONObject) {
        val submitUrl = operationModel.submitUrl

        //跳转页面地址
        var url = submitUrl
        if (url.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        // Parameters come from the operation's init conditions evaluated against this row.
        val parameters = operationModel.parseInitConditionsToParameters(record)

        //添加参数
        url += if (submitUrl.contains("?"))"&" else "?"
        // Values are appended without encoding; a trailing "&" or lone "?" is trimmed.
        for ((key, value) in parameters) {
            url += key + "=" + value + "&"
        }
        if (url.endsWith("&")) {
            url = url.removeSuffix("&")
        } else if (url.endsWith("?")) {
            url = url.removeSuffix("?")
        }
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", url)
        startActivity(intent)
    }

    internal fun leftSwipeOperationConfirmUpdateMethod(operationModel: OperationModel, record: JSONObject) {
        // The "ysb" operation asks the server for a payment code image for the row and shows it;
        // other operations ask for confirmation first.
        val isPayCodeOperation = operationModel.operationId == "ysb"
        if (isPayCodeOperation) {
            val payCodeUrl = UrlHelper.serviceAddress + operationModel.submitUrl
            if (operationModel.submitUrl.isEmpty()) {
                Global.showMessage("未配置收款码地址")
                return
            }
            //获取二维码
            val dialog = WaitDialog.showProgressDialog(this, "")
            // Only the row id is posted; a failure shows the server's message or the default one.
            HttpRequestHelper.requestOfBgThreadPost(payCodeUrl, mapOf("id" to record.parseString("id")), { isSuccess: Boolean, jo: JSONObject ->
                dialog.dismiss()
                if (!isSuccess || !jo.parseBoolean("success")) {
                    val msg = jo.parseString("msg")
                    Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
                } else {
                    // The returned image URL is shown in the code view.
                    val httpFileUrl = jo.parseString("httpFileUrl")
                    this.codeBarView?.visibility = View.VISIBLE
                    this.codeBarView?.setImage(httpFileUrl)
                    print(httpFileUrl)
                }

            })
        } else {
            // The configured confirm text is used, or a default built from the operation's text.
            var message = operationModel.confirmText
            if (message.isEmpty()) {
                message = LanguagesHelper.remindCustomConfirmMessage(operationModel.text)
            }
            val alertDialog = AlertDialog(this).builder()
                    .setTitle(LanguagesHelper.remindRemind).setMsg(message)
            alertDialog.setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
            // LeftSwipeConfirmClickListener carries out the operation for this row after
            // confirmation.
            alertDialog.setPositiveButton(LanguagesHelper.remindConfirm, LeftSwipeConfirmClickListener(this, operationModel, record))
            alertDialog.show()
        }
    }

    /**
     * 关闭批量操作界面
     */
    internal fun closeBatchOperationView() {
        //重置选择类型
        selectType = 0
        //重置当前操作
        currentOperation = null
        //重置选择行号
        selectedRowsSet.clear()
        // Both row sets are emptied so the next batch operation starts with nothing selected and
        // refreshList sets no selection flags.
        qualifiedRowsSet.clear()

        //隐藏批量操作视图
        batchOperationView?.visibility = View.GONE
        //显示标题视图
        titleView?.visibility = View.VISIBLE
        //显示搜索视图
        searchOperationBar?.visibility = View.VISIBLE

        // Check marks are cleared in the adapter as well, since refreshList is not called here.
        listAdapter?.resetCheck()
    }

    private fun updateRowData(recordData: JSONObject) {

        // Only the row opened from the list or swipe menu is updated, and the index is consumed.
        this.showRowIndex?.let { rowIndex ->
            this.showRowIndex = null

            if (OffLineHelper.isOffLineMoudel(this, this.moduleModel!!.moduleId)) {

                // For offline modules the local row id comes from dicData at the same index, and
                // the cached row is replaced with the edited record.
                val recordID: String = (storeModel.dicData[rowIndex] as MutableMap<String, Any>).get("id") as String? ?: ""

                val rst: Boolean = SQLManger.updateListRecord(this.viewModel!!.viewId.lowercase(),
                    arrayOf(recordID), recordData.toString());

                if (!rst) {
                    Global.showMessage("更新缓存数据失败");
                }
            }

            // The stored record and the adapter item are replaced without reloading the list.
            storeModel.updateItemData(rowIndex, recordData)

            val fieldSet = this.viewModel?.fieldSet ?: listOf()
            val itemModel = ListListItemModel(moduleId, fieldSet, recordData)

            this.viewModel?.calculateRowColor(recordData)?.takeIf { it.isNotEmpty() }?.let { rowColor ->
                itemModel.rowColor = rowColor["color"] as Int
                itemModel.imageUrl = rowColor["url"] as String
            }
            itemModel.isLogoHidden = this.viewModel?.isLogoHidden ?: false

            this.listAdapter?.updateModel(itemModel, rowIndex)
        }
    }

    private fun resetPassword() {
        // The saved password is cleared before the user goes to change it.
        val loginParam = SharedPreferencesHelper.getLoginParam(this)?.toMutableMap() ?: mutableMapOf()
        loginParam["password"] = ""
        SharedPreferencesHelper.putLoginParam(this, loginParam)

        AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(LanguagesHelper.remindResetPasswordMessage)
            .setPositiveButton(LanguagesHelper.remindConfirm, View.OnClickListener {
                val intent = Intent(this, ModifyPasswordActivity::class.java)
                intent.putExtra("IS_RESET_PASSWORD", true)
                startActivity(intent)
            }).show()
    }

    private fun showNotify(recordData: JSONObject) {
        // The notification's source module is read from the nested "module.moduleId" path.
        var moduleId = recordData.parseString("module.moduleId")

        // A password-change notification opens the reset flow instead of a record.
        if (moduleId.lowercase() == "employee_modify_pwd") {
            this.resetPassword()
            return
        }

        val objectId = recordData.parseString("objectId")
        val id: String = recordData.parseString("id")

        // Without a source module or object id the notification itself is shown in notifyMView.
        if (moduleId.isEmpty() || objectId.isEmpty()) {
            //编辑自定义消息
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", this.moduleId)
            intent.putExtra("VIEW_ID", "notifyMView")
            intent.putExtra("FORM_VALUES", recordData.toString())
            intent.putExtra("ENTER_MENU_TEXT", this.menuModel?.title)
            intent.putExtra("ENTER_FILTER_OPERATION_IDS", this.filterOperationIds.toJSONArray().toString())
            startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
        } else {
            //编辑来源数据
            if (moduleId == "my_task_wf") {
                //待办任务待办数据页面
                showMyTaskWFOfLoadSourceData("{\"id\": \"$objectId\"}".toJSONObject(), true)
            } else {
                // Other sources are loaded by id and opened in their module's default "mview"
                // form; a failed load opens the form with the id alone.
                val progressDialog = WaitDialog.showProgressDialog(this, "")
                ModuleHelper.getModule(this, moduleId) { sourceModule ->
                    progressDialog.dismiss()
                    if (sourceModule == null) {
                        Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                        return@getModule
                    }
                    // The record is loaded first, as JpXReceiver does, so the form shows its values
                    // and not only its id.
                    StoreHelper.loadDataById(moduleId, objectId) { success, record ->
                        val intent = Intent(this, FormActivity::class.java)
                        intent.putExtra("MODULE_ID", moduleId)
                        intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(moduleId) + "mview")
                        intent.putExtra("FORM_VALUES", if (success) record.toString() else "{\"id\": \"$objectId\"}")
                        startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
                    }
                }
            }
        }

        // The notification is marked read in every case except the password reset; the list
        // reloads only on the first tab, and the unread count and badge drop by one.
        NotifyHelper.notifyToRead(listOf(id)) {

            if (this.quickSwitchView?.curSelectedIndex == 0) {
                this.listRefreshLayout?.autoRefresh()
            }

            val number = getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", 0)
            val newnumber = number - 1
            val editor = this.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit()
            editor.putInt("BagerNum", newnumber)
            editor.commit()
            BadgerManager.setBadgeNum1(this, newnumber)
        }
    }

    private fun showBulletin(recordData: JSONObject) {
        // A missing bulletin view stops before the bulletin is marked read.
        if (this.moduleModel != null && !this.moduleModel!!.containsView("bulletinReadersMView")) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        } else {
            //公告
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", this.moduleId)
            intent.putExtra("VIEW_ID", "bulletinReadersMView")
            intent.putExtra("FORM_VALUES", recordData.toString())
            startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
        }

        val notifyId = recordData.parseString("id")
        // Bulletins are marked read after opening; the list reloads only on the first tab.
        NotifyHelper.bulletinToRead(notifyId) {
            if (this.quickSwitchView?.curSelectedIndex == 0) {
                this.listRefreshLayout?.autoRefresh()
            }
        }
    }

    private fun showMyTaskWFOfLoadSourceData(recordData: JSONObject, isNotify: Boolean = false) {
        val id = recordData.parseString("id")
        // A task without an id is ignored.
        if (id.isEmpty()) {
            return
        }

        val dataUrl = UrlHelper.myTaskWFGetModuleIdAndDataUrl
        val parameters = mutableMapOf<String, Any>()
        parameters["taskId"] = id
        parameters["isMobile"] = true

        // Tasks opened from notifications also send searchTaskType.
        if (isNotify) {
            parameters["searchTaskType"] = true
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(dataUrl, parameters) { success, data ->
            progressDialog.dismiss()
            // The answer must hold both the module id and the view data; otherwise the task is
            // taken as already handled.
            if (success && data.has("moduleId") && data.has("viewData")) {
                showMyTaskWFOfEnterForm(id, data)
            } else {
                Global.showMessage(LanguagesHelper.hintTaskMayHaveBeenAudited)
            }
        }
    }

    private fun showMyTaskWFOfEnterForm(taskId: String, sourceData: JSONObject) {
        val moduleId = sourceData.parseString("moduleId")
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) { moduleModel ->
            progressDialog.dismiss()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            // When the server gives no task type it follows the tab: index 0 gives 2, 1 gives 1, 2
            // gives 3, any other 0.
            var taskType = sourceData.parseInt("taskType")
            if (taskType == 0) {
                taskType = when (this.quickSwitchView?.curSelectedIndex) {
                    0 -> 2
                    1 -> 1
                    2 -> 3
                    else -> 0
                }
            }

            // allowBan is true when the task has no delegateTaskType.
            val allowModify = sourceData.parseBoolean("processNodeSet.isAllowModifyForm")
            val allowBan = sourceData.parseString("delegateTaskType").isNullOrEmpty()

            val viewData = sourceData.parseJSONObject("viewData")

            // An empty viewId falls back to the module's default "mview".
            var viewId = sourceData.parseString("viewId")
            if (viewId.isEmpty()) {
                viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"
            }

            // Type 2 tasks, or either of the two inquiry states, open the audit screen; other
            // tasks open the plain form.
            if (taskType == 2 || sourceData.parseString("inquiryState") == "询问中" || sourceData.parseString("inquiryState") == "询问完成") {
                //编辑-待办事宜
                val intent = Intent(this, AuditTaskActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("IS_QUESTION", sourceData.parseString("inquiryState") == "询问中")
                intent.putExtra("QUESTION_STRING", sourceData.parseString("inquiryComment"))
                intent.putExtra("FORM_VALUES", viewData.toString())
                intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", allowModify)
                intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
            } else {
                //编辑-已办事宜
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", viewData.toString())
                intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", allowModify)
                intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                startActivityForResult(intent, REQUEST_CODE_SHOW_ROW)
            }

        }
    }

    private fun viewAtdData(atdData: JSONObject) {
        // Attendance rows open the clock-in screen in its type 2 view mode.
        val intent = Intent(this, OutworkerClockInActivity::class.java)
        intent.putExtra("ENTER_TITLE", LanguagesHelper.uiOutworkerClockInClockInView)
        intent.putExtra("VIEW_TYPE", 2)
        intent.putExtra("ATD_DATA", atdData.toString())
        startActivity(intent)
    }

    internal fun scanCardResultEvent(customerData: JSONObject) {
        val customerName: String = customerData.parseString("name")

        // Existing customers are searched by the parsed name across all owners.
        val parameters = mutableMapOf<String, Any>()
        parameters["searchValue"] = customerName
        parameters["isExcludeEmp"] = true

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadData("customer", parameters) { success, data ->
            progressDialog.dismiss()
            // Matches open a similar-customer list in single-select mode; with none, a new
            // customer form opens straight away.
            if (data.parseInt("total") > 0) {
                val intent = Intent(this, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)
                intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)
                startActivityForResult(intent, REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER)
            } else {
                this.scanCardAddCustomerEvent(customerData)
            }
        }
    }


    private fun scanCardSearchCustomerResultEvent(recordData: JSONObject) {
        // In the contact module the picked customer only links the parsed contact.
        if (moduleId == "contact") {
            val parameters = scanCardResultData?.second ?: JSONObject()
            parameters.putAny("customer.id", recordData.parseString("id"))
            parameters.putAny("customer.name", recordData.parseString("name"))
            this.scanCardAddContactEvent(parameters)
            return
        }

        //判断是否是拥有者
        val isOwner = (recordData.parseInt("owner.id") == LoginHelper.accountModel.id)

        // Only the customer's owner may update it or add another customer; anyone may add a
        // contact.
        val actionSheet = ActionSheetDialog2(this)

        if (isOwner) {
            actionSheet.addAction(LanguagesHelper.sheetUpdateCustomer) {
                //修改客户
                val customerParameters = recordData

                // The scanned values overwrite the picked customer's fields before editing.
                scanCardResultData?.first?.toMap()?.forEach { key, value ->
                    customerParameters.putAny(key, value)
                }

                scanCardUpdateCustomerEvent(customerParameters)
            }

            // Adds a new customer from the scanned values.
            actionSheet.addAction(LanguagesHelper.sheetAddCustomer) {
                //新建客户
                val customerParameters = scanCardResultData?.first ?: JSONObject()
                this.scanCardAddCustomerEvent(customerParameters)
            }
        }

        //新建联系人
        actionSheet.addAction(LanguagesHelper.sheetAddContact) {
            // The new contact is linked to the picked customer by id and name.
            val contactParameters = scanCardResultData?.second ?: JSONObject()

            contactParameters.putAny("customer.id", recordData.parseString("id"))
            contactParameters.putAny("customer.name", recordData.parseString("name"))

            this.scanCardAddContactEvent(contactParameters)
        }

        actionSheet.show()

    }

    private fun scanCardUpdateCustomerEvent(customerData: JSONObject) {
        val moduleId = "customer"
        val viewId = "customermedit"

        // Opens the customer edit form with the merged values once the customer module and its
        // "customermedit" view are found.
        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        ModuleHelper.getModule(this@ListActivity2, moduleId) { module ->
            dialog.dismiss()

            if (null == module) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val containsView = module.containsView(viewId)
            if (!containsView) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }


            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", customerData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 2)

            intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")

            startActivity(intent)
        }
    }

    /**
     * Opens the customer add form with the scanned values plus any caller values; the result
     * reloads the list.
     */
    private fun scanCardAddCustomerEvent(customerData: JSONObject) {
        val moduleId = "customer"
        val viewId = "customermadd"

        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        ModuleHelper.getModule(this@ListActivity2, moduleId) { module ->
            dialog.dismiss()

            if (null == module) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val containsView = module.containsView(viewId)
            if (!containsView) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            if (null != this@ListActivity2.enterInitValues) {
                customerData.addAll(enterInitValues ?: JSONObject())
            }

            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", customerData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)

            intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")

            startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
        }
    }

    /**
     * Same as scanCardAddCustomerEvent, for the contact module and its "contactmadd" view.
     */
    private fun scanCardAddContactEvent(contactData: JSONObject) {
        val moduleId = "contact"
        val viewId = "contactmadd"

        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        ModuleHelper.getModule(this@ListActivity2, moduleId) { module ->
            dialog.dismiss()

            if (null == module) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val containsView = module.containsView(viewId)
            if (!containsView) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            if (null != this@ListActivity2.enterInitValues) {
                contactData.addAll(enterInitValues ?: JSONObject())
            }

            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", contactData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)

            intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")

            startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
        }
    }

    private fun ocrUnloadPicture(filePath: String) {
        // A missing or empty path does nothing and leaves currentOperation as it is.
        if (filePath.isNotEmpty() && (File(filePath)).exists()) {
            val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

            HttpRequestHelper.uploadImage(this@ListActivity2, filePath) { success, serverResult ->
                dialog.dismiss()

                if (success && serverResult.parseBoolean("success")) {
                    val fileData = JSONObject()
                    // The upload becomes a file record; its id joins the account id, the current
                    // time in milliseconds and "-01", for example 7-1700000000000-01.
                    fileData.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${Date().time}-01")
                    fileData.putAnyOfCrude("name", serverResult.parseString("serverFile"))
                    fileData.putAnyOfCrude("orgName", serverResult.parseString("orgName"))

                    this@ListActivity2.ocrParsePicture(fileData)
                } else {
                    Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                    this@ListActivity2.currentOperation = null
                }
            }
        }
    }

    /**
     * Parsing needs the operation stored before the photo was taken; without it nothing happens.
     */
    private fun ocrParsePicture(fileData: JSONObject) {
        val operation = this@ListActivity2.currentOperation
        if (operation != null) {
            //组织url
            val url = UrlHelper.ocrParseUrl

            val parameters = LinkedHashMap<String, Any?>()
            parameters["ocrType"] = operation.ocrType
            // The file record is sent as a one-item JSON array text.
            parameters["ocrFile"] = listOf(fileData).toString()

            //弹出提示
            val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

            //开始识别
            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, serverResult ->
                dialog.dismiss()

                if (success && serverResult.parseBoolean("success")) {
                    // The parsed data is cloned and extended with the operation's init conditions
                    // applied to it.
                    var resultData = serverResult.parseJSONObject("data").clone()

                    val conditionMapping = operation.parseInitConditionsToInitValues(JSONObject(), resultData)
                    if (null != conditionMapping) {
                        resultData.addAll(conditionMapping)
                    }

                    // Stored for the form opened next, which consumes and clears it.
                    this@ListActivity2.ocrInitValues = resultData

                    // An auto-disabled swipe operation with a waiting row opens the insert form
                    // for that row; other operations except precise card scanning open an add
                    // form; precise card scanning searches for the customer first.
                    if (operation.autoDisabled && null != this@ListActivity2.leftSwipeRecord) {
                        this@ListActivity2.leftSwipeOperationInsertAndCopyMethod(operation, this@ListActivity2.leftSwipeRecord!!)
                        this@ListActivity2.currentOperation = null
                    }
                    else if (operation.operationId != "precisescancard") {
                        this@ListActivity2.operationAddMethod(operation)
                        this@ListActivity2.currentOperation = null
                    } else {
                        this@ListActivity2.preciseScanCardOfSearchCustomer(resultData)
                    }
                } else {
                    Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                    this@ListActivity2.currentOperation = null
                }
            }
        }
    }

    private fun preciseScanCardOfSearchCustomer(ocrInitValues: JSONObject) {
        val customerName = ocrInitValues.parseString("name")
        // 转义后再拼入查询条件
        val escapedName = JSONObject.quote(customerName).let { it.substring(1, it.length - 1) }

        val searchParameters = LinkedHashMap<String, Any?>()
        // Customers are searched by name with ilike, within the user's branch and across all
        // owners.
        searchParameters["searchCondition"] = "[{\"searchFieldName\":\"name\", \"searchFieldOperation\":\"ilike\", \"searchFieldValue\":\"$escapedName\",\"dbType\":\"java.lang.String\"}]"
        searchParameters["isExcludeEmp"] = true
        searchParameters["branch"] = LoginHelper.accountModel.branchId

        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        StoreHelper.loadData("customer", searchParameters) { status, serverResult ->
            dialog.dismiss()

            val total = serverResult.parseInt("total")
            // No match opens the add form for the current operation; one match checks the
            // customer's contacts; several matches let the user pick.
            if (total == 0) {
                if (null != this@ListActivity2.currentOperation) {
                    this@ListActivity2.operationAddMethod(this@ListActivity2.currentOperation!!)
                    this@ListActivity2.currentOperation = null
                }
            } else if (total == 1) {
                if (ModuleHelper.existContact) {
                    val customerData = serverResult.parseJSONArray("data").toJSONList().getOrNull(0)

                    if (null != customerData) {
                        this@ListActivity2.preciseScanCardOfValidateContact(customerData)
                    }
                } else {
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
                }
                // After a single match the operation is cleared here; the contact check keeps its
                // own copy.
                this@ListActivity2.currentOperation = null
            } else {
                // Without a contact module an existing customer only shows a hint.
                if (!ModuleHelper.existContact) {
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
                    return@loadData
                }

                // The similar-customer list returns the picked customer to
                // REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER.
                val intent = Intent(this@ListActivity2, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)
                intent.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)

                startActivityForResult(intent, REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER)
            }
        }
    }

    private fun preciseScanCardOfValidateContact(customerData: JSONObject) {
        // 判断客户所有者
        val isOwner = customerData.parseInt("owner.id") == LoginHelper.accountModel.id
        // Only the customer's owner may add a contact to it.
        if (!isOwner) {
            Global.showMessage(LanguagesHelper.hintCustomerOwnerValidate)
            return
        }

        // 获取识别出的手机号状态
        val mobile = this@ListActivity2.ocrInitValues?.parseString("contact.mobile1") ?: ""
        // 转义后再拼入查询条件
        val escapedMobile = JSONObject.quote(mobile).let { it.substring(1, it.length - 1) }

        // 组织查询条件
        val searchParameters = LinkedHashMap<String, Any?>()
        // Contacts of this customer are searched by the parsed mobile number with eq.
        searchParameters["searchCondition"] = "[{\"searchFieldName\":\"mobile1\", \"searchFieldOperation\":\"eq\", \"searchFieldValue\":\"$escapedMobile\",\"dbType\":\"java.lang.String\"}]"
        searchParameters["customer"] = customerData.parseInt("id")
        searchParameters["isExcludeEmp"] = true

        // 开始查询联系人
        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")
        // The answer goes to preciseScanCardOfValidateContactCallback, which keeps the operation
        // as it was at this moment.
        StoreHelper.loadData("contact", searchParameters, preciseScanCardOfValidateContactCallback(this@ListActivity2, dialog, customerData))
    }

    private class preciseScanCardOfValidateContactCallback(val context: ListActivity2 ,val dialog: WaitDialog, val customerData: JSONObject) : (Boolean, JSONObject) -> Unit {
        // Kept when the check starts: the callers clear currentOperation before the answer comes.
        private val operation = context.currentOperation

        /**
         * No matching contact opens the contact add form built from the OCR values, with the
         * caller's values merged in; a match shows the already-exists hint.
         */
        override fun invoke(status: Boolean, serverResult: JSONObject) {
            dialog.dismiss()

            val total = serverResult.parseInt("total")
            if (total == 0) {
                //获取联系人初始化信息
                var initValues = operation?.parseInitConditionsToInitValues(JSONObject(), context.ocrInitValues)

                if (null != context.enterInitValues) {
                    initValues = (initValues ?: JSONObject()).also { it.addAll(context.enterInitValues!!) }
                }

                //使用初始化信息插入联系人表单
                context.preciseScanCardOfInsertContact(operation!!, initValues)

                // The operation is cleared after the form opens.
                context.currentOperation = null
            } else {
                Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
            }
        }
    }

    internal fun preciseScanCardOfInsertContact(operation: OperationModel, initValues: JSONObject?) {
        val moduleId = "contact"
        // The operation's view is used, or "contactMAdd" when none is set.
        val viewId = if (operation.viewViewId.isEmpty()) "contactMAdd" else operation.viewViewId

        // The one-argument lookup returns the module directly; when it gives null the method ends
        // without a message.
        val module = ModuleHelper.getModule(moduleId) ?: return

        val containsView = module.containsView(viewId)
        if (!containsView) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // Missing initial values are passed as an empty string.
        val initValuesText = initValues?.toString() ?: ""

        //获取提交URL
        val actionUrl = if (operation.submitUrl.isEmpty()) {
            ""
        } else {
            UrlHelper.getNormalUrl(operation.submitUrl)
        }

        val intent = Intent(this@ListActivity2, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", initValuesText)
        intent.putExtra("ENTER_URL", actionUrl)
        intent.putExtra("FORM_OPERATION_TYPE", 1)

        intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)

        startActivityForResult(intent, REQUEST_CODE_INSERT_RECORD)
    }

    private fun getPxi(dpValue: Float): Int {
        // Turns a dp value into whole pixels for the swipe menu.
        return DeviceHelper.getPixel(this, dpValue)
    }

    companion object {
        /**
         * Extra keys for starting this screen; they match the literals read in initEnterData.
         */
        const val INTENT_EXTRA_MODULE_ID = "MODULE_ID"
        const val INTENT_EXTRA_VIEW_ID = "VIEW_ID"
        const val INTENT_EXTRA_MENU_ID = "MENU_ID"
        const val INTENT_EXTRA_IS_MY_PICK = "IS_MY_PICK"
        const val INTENT_EXTRA_SELECT_TYPE = "SELECT_TYPE"
        const val INTENT_EXTRA_ENTER_TITLE = "ENTER_TITLE"
        const val INTENT_EXTRA_ENTER_URL = "ENTER_URL"
        const val INTENT_EXTRA_ENTER_SEARCH_PARAMETERS = "ENTER_SEARCH_PARAMETERS"
        const val INTENT_EXTRA_ENTER_SEARCH_CONDITIONS = "ENTER_SEARCH_CONDITIONS"
        const val INTENT_EXTRA_ENTER_FIELD_LABEL = "ENTER_FIELD_LABEL"
        const val INTENT_EXTRA_ENTER_INIT_SELECT_VALUES = "ENTER_INIT_SELECT_VALUES"
        const val INTENT_EXTRA_ENTER_INIT_VALUES = "ENTER_INIT_VALUES"
        const val INTENT_EXTRA_ENTER_PERIGON_ITEM = "ENTER_PERIGON_ITEM"

        /**
         * Distinct request codes let onActivityResult tell the launched screens apart.
         */
        const val REQUEST_CODE_SHOW_ROW = 1001
        const val REQUEST_CODE_INSERT_RECORD = 1002
        const val REQUEST_CODE_SCAN = 1003
        const val REQUEST_CODE_SCAN_CARD = 1004
        const val REQUEST_CODE_SCAN_CARD_SEARCH_CUSTOMER = 1005
        const val REQUEST_CODE_BATCH_UPDATE = 1006
        const val REQUEST_CODE_OCR_ACTION_IMAGE_CAPTURE = 1007
        const val REQUEST_CODE_OCR_ACTION_GET_CONTENT = 1008

        /**
         * Keys read from results: the offline insert payload, the scanner's text and the returned
         * record.
         */
        const val INTENT_EXTRA_BACK_OFFLINE_INSTER_RESULT = "offlineinster"
        const val INTENT_EXTRA_BACK_PASS_SCAN_RESULT = "result"
        const val INTENT_EXTRA_BACK_PASS_RECORD_DATA = "RECORD_DATA"
        /**
         * Both constants name the same "RECORD_DATA" key.
         */
        const val INTENT_EXTRA_BACK_EFFERENT_RECORD_DATA = "RECORD_DATA"

    }
}
