package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.viewModels.ListSearchItemModel
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListFilterView
import com.talvidor.crmv.views.ListQuickSwitchView
import com.talvidor.crmv.views.ListSearchOperationBar
import com.talvidor.crmv.views.ListSearchView
import com.talvidor.crmv.views.OperationView
import java.util.Date
import org.json.JSONObject

/**
 * 列表
 *
 */

class ListActivity2 : Activity() {

    private var titleView: CustomTitleView? = null
    private var searchOperationBar: ListSearchOperationBar? = null
    private var operationView : OperationView? = null
    private var filterView : ListFilterView? = null
    private var markFilterView: ListFilterView? = null
    private var quickSwitchView : ListQuickSwitchView? = null
    private var menuSwitchView : ListQuickSwitchView? = null
    private var addMarkFilterView: ListFilterView? = null
    private var datePickerView: CustomDatePickerView? = null
    private var searchView: ListSearchView? = null
    private var moduleId : String = ""
    private var viewId : String = ""
    private val storeModel = StoreModel()
    private var viewModel : ViewModel? = null
    private var moduleModel : ModuleModel? = null
    private var enterUrl : String = ""
    private var quickSwitchParameters: Map<String, Any>? = null
    private var switchModuleParameters: Map<String, Any>? = null


    private var operationList: List<OperationModel> = emptyList() //页面操作数组
    private var menuModel: MenuModel? = null
    private val queryParameters = mutableMapOf<String, Any?>() //查询条件
    /**
     * This holds JSON search objects with field name, operation, value and dbType.
     */
    private val queryConditions = mutableListOf<Any?>() //查询对象
    private var listRefreshLayout: SmartRefreshLayout? = null
    private var currentOperation: OperationModel? = null
    /**
     * These are row indices into storeModel.dataList.
     */
    private val qualifiedRowsSet = mutableSetOf<Int>() //选中的记录
    private var filterSearchConditions: List<Any?> = emptyList() //筛选条件
    private var markFilterSearchConditions: MutableList<String> = mutableListOf()
    private var ids: List<String> = emptyList()
    private var showContentSet = mutableSetOf<Int>() // 显示具体内容

    fun initForm() {
        moduleId = intent.getStringExtra("moduleId")?: ""
        val idType = intent.getStringExtra("idType")?: ""
        enterUrl = intent.getStringExtra("enterUrl")?: ""
        // The view id is the small-hump module id plus idType, or plus "MList" when idType is
        // empty.
        viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + (if(idType.isEmpty()) "MList" else idType)
        // Selection from a previous module must not carry over to rows of a new list.
        qualifiedRowsSet.clear()
        initModule()
    }

    private fun initModule() {
        // If the module or its view is not found, setup stops before any view or handler is wired
        // and no data is requested.
        moduleModel = ModuleHelper.getModuleById(moduleId) ?: return
        viewModel = moduleModel?.getViewModel(viewId) ?: return
        titleView = findViewById(R.id.title_view)
        titleView?.backHandle = titleViewBackHandle
        titleView?.titleChangeHandle = titleViewTitleChangeHandle
        titleView?.functionSelected = titleViewRightHandle

        menuSwitchView = findViewById(R.id.menu_switch_view)
        menuSwitchView?.didSelectItemHandle = menuSwitchViewDidSelectItemHandle

        //加载 列表头标题
        operationList = getOperationList()
        if (!operationList.isEmpty()) {
            titleView?.setRightImage("operation_menu")
        }


        listRefreshLayout = findViewById(R.id.list_refresh_layout)
        operationView = findViewById(R.id.operation_view)
        operationView?.itemSelectHandel = operationViewDidSelectItemHandle
        initOperationView()
        searchView = findViewById(R.id.search_view)
        searchView?.searchHandel = searchViewSearchHandle
        // The skip-school search is handled the same way as a normal search.
        searchView?.skipSchoolSearchHandel = searchViewSearchHandle
        searchView?.cancelHandel = searchViewCancelHandel
        searchView?.let { initSearchView(it) }

        quickSwitchView = findViewById(R.id.quick_switch_view)
        quickSwitchView?.didSelectItemHandle = quickSwitchViewDidSelectItemHandle
        quickSwitchView?.cancelHandel = quickSwitchViewCancelHandel
        initQuickSwitchView()
        searchOperationBar = findViewById(R.id.search_operation_bar)
        searchOperationBar?.searchHandle = searchOperationBarSearchHandle
        searchOperationBar?.switchHandle = searchOperationBarSwitchHandle
        searchOperationBar?.filterHandle = searchOperationBarFilterHandle
        searchOperationBar?.markFilterHandle = searchOperationBarMarkFilterHandle

        listRefreshLayout?.setEnableRefresh(true)
        listRefreshLayout?.setEnableLoadMore(true)
        listRefreshLayout?.setEnableNestedScroll(true)

        filterView = findViewById(R.id.filter_view)
        filterView?.confirmHandle = filterViewConfirmHandle
        filterView?.cancelHandel = filterViewCancelHandel
        filterView?.selectDateHandle = filterViewSelectDateHandle
        initFilterView()

        datePickerView = findViewById(R.id.date_picker_view)
        datePickerView?.selectedDateHandle = datePickerViewSelectedDateHandle

        markFilterView = findViewById(R.id.mark_filter_view)
        markFilterView?.cancelHandel = filterViewCancelHandel

        // The list body is set up before autoRefresh so the loaded data has somewhere to go.
        initListBodyView()
        //请求列表数据
        listRefreshLayout?.autoRefresh()
    }

    private val titleViewBackHandle = {
        onBackPressed()
    }

    //title 切换 菜单按钮
    private val titleViewTitleChangeHandle =  fun(selected: Boolean) {
        // Opening the menu hides the quick-switch and filter panels and resets the bar. Closing it
        // only hides the menu.
        menuSwitchView?.visibility = if (selected) View.VISIBLE else View.GONE

        if (selected) {
            quickSwitchView?.visibility = View.GONE
            filterView?.visibility = View.GONE
            this.searchOperationBar?.resetView()
        }

    }

    /**
     * The operation panel replaces every other open panel.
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
        // In the multi-select field picker, back leaves the screen instead of only closing batch
        // mode.
        if (this.currentOperation?.operationId == "selectListMultiField"){
            this.onBackPressed()
        } else {
            this.closeBatchOperationView()
        }
    }

    private val batchOperationViewConfirmHandle: () -> Unit = lit@ {
        //取出 选中行的record
        val records = qualifiedRowsSet.sorted().mapNotNull { row ->
            if (storeModel.dataList.size > row) storeModel.dataList[row] else null
        }

        // The message depends on the operation: multi-select asks the user to pick a record, while
        // others report no matching record.
        if (records.isEmpty()) {
            Global.showMessage(if(currentOperation?.operationId == "selectListMultiField") LanguagesHelper.hintPleaseSelectRecord else LanguagesHelper.hintNoRecordOfOperatingConditions)
            return@lit
        }
        // With no current operation, the confirm does nothing.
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
                // Operations not named above are handled by type. UPDATE runs a batch modify.
                // CONFIRM, or the id "batchlabel", runs a confirm update. Any other type does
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
        searchView?.showView()

        quickSwitchView?.visibility = View.GONE
        filterView?.visibility = View.GONE
        markFilterView?.visibility = View.GONE
    }

    /**
     * The quick-switch, filter and mark-filter panels are mutually exclusive. Opening one hides
     * the other two.
     */
    private val searchOperationBarSwitchHandle = fun(selected: Boolean){
        quickSwitchView?.visibility = if (selected) View.VISIBLE else View.GONE
        if (selected) filterView?.visibility = View.GONE
        if (selected) markFilterView?.visibility = View.GONE
    }

    private val searchOperationBarFilterHandle = fun(selected: Boolean){
        filterView?.visibility = if (selected) View.VISIBLE else View.GONE
        // Closing the filter calls resetEvent on it, and the same happens for the mark filter
        // below.
        if (!selected) filterView?.resetEvent()
        if (selected) quickSwitchView?.visibility = View.GONE
        if (selected) markFilterView?.visibility = View.GONE
    }

    private val searchOperationBarMarkFilterHandle = fun(selected: Boolean){
        markFilterView?.visibility = if (selected) View.VISIBLE else View.GONE
        if (!selected) markFilterView?.resetEvent()
        if (selected) quickSwitchView?.visibility = View.GONE
        if (selected) filterView?.visibility = View.GONE
    }

    private val myPickHeaderViewChangeTaskHandle = fun (taskId: String){
        this.moduleId = taskId
        // Switching tasks always uses the "MList" view suffix, regardless of the idType the screen
        // was opened with.
        this.viewId = "${ModuleHelper.getSmallHumpModuleId(taskId)}MList"
        initModule()
    }

    private val searchViewSearchHandle = fun(search: ListSearchItemModel){

        // Both collections are cleared first so a new search replaces the previous one rather than
        // stacking on it. The offline path searches SQLite and does not trigger the refresh below.
        queryParameters.clear()
        queryConditions.clear()

        if (isOfflineView()){
            loadStoreDataFormSqliteSearch(search.valueText)
        } else {
            //查询 第一个字段
            if (search.name == "searchValue") {
                queryParameters["searchValue"] = search.valueText
            } else {

                var dbType = "java.lang.String"
                var operation = "ilike"
                var fieldName = search.name
                var fieldValue = search.valueText

                //多维查询 查询条件为 对象1.id  搜索条件为对象
                if (search.moduleId == "employee"){
                    dbType = "java.lang.Long"
                    operation = "eq"
                    fieldName = "${search.name.split(".").first()}.id"
                    fieldValue = search.valueJSON?.parseString("id") ?: ""
                }

                // An empty value adds no condition, so the refresh that follows lists records with
                // no search filter.
                if (fieldValue.isNotEmpty()) {
                    val query = JSONObject()
                    query.put("searchFieldName", fieldName)
                    query.put("searchFieldOperation", operation)
                    query.put("searchFieldValue", fieldValue)
                    query.put("dbType", dbType)
                    queryConditions.add( query )
                }
            }
            listRefreshLayout?.autoRefresh()
        }

    }

    private val searchViewCancelHandel = fun() {
        this.searchOperationBar?.resetView()
    }

    private var searchEmployeeHandler: ((String, ViewGroup) -> Unit) = { _, _ -> }

    private val quickSwitchViewDidSelectItemHandle = fun(model: ListQuickSwitchView.QuickSwitchModel) {
        searchOperationBar?.resetView()
        searchOperationBar?.setSwitchText(model.title)
        if (moduleId == "my_task_wf") {
            // Only the fourth quick-switch item (index 3) loads from the history task URL. Every
            // other item clears enterUrl.
            enterUrl = if(quickSwitchView?.curSelectedIndex == 3) UrlHelper.myTaskWFHistoryTaskList else ""
            // 切换
            initOperationView()
        } else if (moduleId == "plan_summary") {
            // A title that is not one of the three report types keeps the current viewId.
            viewId = when (model.title) {
                LanguagesHelper.uiListDailyReport -> "plansummarymlistday"
                LanguagesHelper.uiListWeeklyReport -> "plansummarymlistweek"
                LanguagesHelper.uiListMonthlyReport -> "plansummarymlistmonth"
                else -> viewId
            }
            // If the new view id has no model, the previous viewModel stays in use.
            viewModel = moduleModel?.getViewModel(viewId) ?: viewModel
            initOperationView()
            initEmptyView()
        }
        // A value that is not a Map sets this to null, which drops any previous quick-switch
        // filter.
        quickSwitchParameters = model.value as? Map<String, Any>
        listRefreshLayout?.autoRefresh()
    }
    private val quickSwitchViewCancelHandel = fun() {
        this.searchOperationBar?.resetView()
    }
    private val filterViewConfirmHandle = fun(params: List<Any?>) {
        this.searchOperationBar?.resetView()

        filterSearchConditions = params
        listRefreshLayout?.autoRefresh()

    }

    private val markFilterViewConfirmHandle = fun(params: List<Any?>){
        this.searchOperationBar?.resetView()

        // Cleared before rebuilding so marks from an earlier confirm do not accumulate.
        this.markFilterSearchConditions.clear()
        for (param in params) {
            val marks = param as? List<String>
            // Each param is a list of mark strings. Empty lists are skipped, and the rest are
            // flattened in order into one list.
            if (marks != null && marks.isEmpty()) continue
            for (mark in marks!!) this.markFilterSearchConditions.add(mark)
        }

        listRefreshLayout?.autoRefresh()
    }

    private val addMarkViewConfirmHandle = fun(params: List<Any?>) {
        val marks = mutableListOf<String>()
        for (param in params) {
            val values = param as? List<String>
            if (values != null && values.isEmpty()) continue
            for (value in values!!) marks.add(value)
        }

        val parameters: MutableMap<String, Any?> = mutableMapOf()
        // Ids and marks are sent as List.toString() text, for example "[a, b]". The response is
        // ignored, and the list is not refreshed here.
        parameters["ids"]  = this.ids.toString()
        parameters["moduleId"] = this.moduleId
        parameters["labelValues"]  = marks.toString()
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.addBatchLabel, parameters) { _, _ -> }
    }

    private val addMarkViewCancleBlock = fun() {
        addMarkFilterView?.visibility = View.GONE
    }

    private val filterViewCancelHandel = fun() {
        this.searchOperationBar?.resetView()
    }

    private val filterViewSelectDateHandle = fun() {
        datePickerView?.visibility = View.VISIBLE
    }

    private val menuSwitchViewDidSelectItemHandle = fun(model: ListQuickSwitchView.QuickSwitchModel){
        titleView?.setTitleSelected(false)
        titleView?.title = model.title
        // The title is updated even when the value is not a MenuModel. Reselecting the current
        // menu returns without reloading.
        if (model.value !is MenuModel) { return }
        val menuItem = model.value as MenuModel
        if (menuItem.id == menuModel?.id) {
            return
        }
        menuModel = menuItem

        // An empty mobileViewId keeps the current view. An unknown id still changes viewId but
        // keeps the old viewModel.
        if (menuItem.mobileViewId.isNotEmpty()) {
            viewId = menuItem.mobileViewId
            moduleModel?.getViewModel(viewId)?.let { viewModel = it }
        }
        operationList = getOperationList()
        if (!operationList.isEmpty()){
            titleView?.setRightImage("operation_menu")
        }
        initOperationView()
        // Filter fields, marks, search bar and quick switch are rebuilt for the new viewId before
        // the list reloads.
        initFilterView() //通过viewId筛选字段
        initMarkFilterView()
        initSearchOperationBar() //重置筛选条件
        initQuickSwitchView()
        listRefreshLayout?.autoRefresh()
    }

    private val menuSwitchViewDidSelectItemOfSwitchModuleHandle = fun(model: ListQuickSwitchView.QuickSwitchModel){
        titleView?.setTitleSelected(false)
        titleView?.title = model.title
        val menuItem = model.value as? JSONObject
        val newModuleId = menuItem?.parseString("moduleId")
        val newViewId = menuItem?.parseString("viewId")
        val searchParams = menuItem?.parseJSONObject("searchParams")

        // Both moduleId and viewId are required. searchParams is optional, and when it is absent
        // the switch parameters become null.
        if (newModuleId.isNullOrEmpty() || newViewId.isNullOrEmpty()) return
        this.moduleId = newModuleId
        this.viewId = newViewId
        this.switchModuleParameters = searchParams?.toMap()

        // initModule rewires every view and handler for the new module and ends with a refresh.
        initModule()
    }

    private val menuSwitchViewCancelHandel = fun() {
        titleView?.setTitleSelected(false)
    }

    private val operationViewDidSelectItemHandle = fun(model: OperationModel) {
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

                // The batch-operation list is checked before any type-based branch, so a listed id
                // always opens batch mode.
                if (OperationHelper.batchOperationList.contains(model.operationId)) {
                    operationBatchMethod(model)
                } else {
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
        filterView?.setSelectedDate(date)
    }

    /**
     * Rows whose full content is shown are tracked by row index.
     */
    private val itemShowContentHandler = fun(show: Boolean, row: Int){
        if (show) showContentSet.add(row) else showContentSet.remove(row)
    }

    private var eventHandler: (EventBusMessage) -> Unit = { }


    fun receiveMsg(msg: EventBusMessage) {
        if (msg.getAction() == IntentAction.SEND_REFRESH) {
            if (msg.getF_id().isNotEmpty()) {
                // The message id is taken as a row index and marked selected before the list
                // reloads.
                qualifiedRowsSet.add(msg.getF_id().toInt())
            }
            listRefreshLayout?.autoRefresh()
        } else if (msg.getAction() == IntentAction.REFRESH_DATA){
            listRefreshLayout?.autoRefresh()
        }
    }

}
