package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.snail.swipemenulistview.SwipeMenuListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListEmptyView
import com.talvidor.crmv.views.ListMyPickHeaderView
import com.talvidor.crmv.views.ListSearchOperationBar
import com.talvidor.crmv.widget.WaitDialog

class ListActivity2 : Activity() {
    private var moduleId = ""                                                   // 模块id
    private var viewId = ""                                                     // 视图id
    private var menuId = ""                                                     // 菜单id
    private var enterTitle = ""                                                 // 进入的标题
    private var enterFieldLabel = ""                                            // 进入的字段
    private var enterPerigonItemModel: PerigonItemModel? = null                 // 进入的数据
    private var selectType = 0                                                  // 进入类型：0-列表 1-单选 2-多选
    private var isMyPick = false                                                // 是否为我的拾取
    private var showRowIndex: Int? = null                                       // 单项选择点击记录行
    private var page = 1                                                        // 页码
    private var titleView: CustomTitleView? = null                              // 标题栏
    private var myPickHeaderView: ListMyPickHeaderView? = null                  // 我的拾取头部条
    private var emptyView: ListEmptyView? = null                                // 数据列表空视图
    private var batchOperationView: BatchOperationView? = null                  // 批量操作
    private var searchOperationBar: ListSearchOperationBar? = null              // 查询操作条
    var listRefreshLayout: SmartRefreshLayout? = null                           // 数据列表刷线层
    private var listView: SwipeMenuListView? = null                             // 数据列表层
    var moduleModel: ModuleModel? = null                                        // 模块数据
    var viewModel: ViewModel? = null                                            // 视图数据
    var menuModel: MenuModel? = null                                            // 菜单数据
    val storeModel = StoreModel()                                               // 数据层模型
    private var operationList = listOf<OperationModel>()                        // 操作集合
    private lateinit var batchOperationViewCancelHandle: () -> Unit             // 批量操作取消处理句柄
    private lateinit var batchOperationViewConfirmHandle: () -> Unit            // 批量操作确定处理句柄
    private lateinit var searchOperationBarSearchHandle: () -> Unit             // 查询条操作查询处理句柄
    private lateinit var searchOperationBarSwitchHandle: (isOpen: Boolean) -> Unit          // 查询条操作切换处理句柄
    private lateinit var searchOperationBarFilterHandle: (isOpen: Boolean) -> Unit          // 查询条操作筛选处理句柄
    private lateinit var searchOperationBarMarkFilterHandle: (isOpen: Boolean) -> Unit      // 查询条操作标记筛选处理句柄
    private lateinit var myPickHeaderViewChangeTaskHandle: (tag: String) -> Unit  // 我的拾取头部条切换任务句柄

    /**
     * 初始化模块
     */
    private fun initModule() {
        // Without a module id nothing is loaded or bound.
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.getHintModuleNotConfigured())
            return
        }

        val dialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(applicationContext, moduleId) {
            // The dialog is dismissed before the null check, so it closes on failure too.
            dialog.dismiss()
            if (it == null) {
                Global.showMessage(LanguagesHelper.getHintModuleNotConfigured())
                return@getModule
            }

            moduleModel = it
            if (menuId.isNotEmpty()) {
                // The loop does not stop at the first match, so if ids repeat, the last matching
                // menu wins.
                it.menuList.forEach { menuModel ->
                    if (menuModel.id == menuId) {
                        this.menuModel = menuModel
                    }
                }
            }
            // A matched menu's mobile view id overrides any view id passed in. The "<module>mlist"
            // default applies only when neither a menu view nor an entry view id is given.
            if (!menuModel?.mobileViewId.isNullOrEmpty()) {
                viewId = menuModel?.mobileViewId ?: viewId
            } else if (viewId.isEmpty()) {
                viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}mlist"
            }
            // An unknown view stops setup here, leaving every list view unbound.
            if (!it.containsView(viewId)) {
                Global.showMessage(LanguagesHelper.getHintViewNotConfigure())
                return@getModule
            }
            viewModel = it.getViewModel(viewId)
            repeatTitleView()
            initBatchOperationView()
            initSearchOperationBar()
            initMyPickHeaderView()

            initListView()
            initSearchView()
            initQuickSwitchView()
            initFilterView()
            initMarkFilterView()

            // Plain list mode gets the menu switcher; both select modes get the module switcher.
            if (selectType == 0) initMenuSwitchView()
            else initMenuSwitchViewOfSwitchModule()

            initOperationView()
            initDatePickerView()
            initEmptyView()

            // This must run after the search bar setup, so offline views switch off what that
            // setup opened.
            changeSearchOperation()
            // This triggers the refresh listener set in initListView, so that call must come
            // first.
            listRefreshLayout?.autoRefresh()
        }
    }

    /**
     * 修改查询操作条
     */
    private fun changeSearchOperation() {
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
        // Does nothing until both the module and the view are loaded.
        if (moduleModel == null || viewModel == null) return

        // The view title is used only when no entry title was given.
        if (enterTitle.isEmpty()) titleView?.setTitle(viewModel!!.title)

        // && binds tighter than ||, so a module with more than one menu switches titles only in
        // plain list mode, with no entry record and outside my pick. Customer sharing on the
        // "customer" module enables it on its own, regardless of those conditions.
        if (moduleModel!!.menuList.size > 1 && selectType == 0 && enterPerigonItemModel == null && !isMyPick
                || ModuleHelper.existCustomerShare && moduleId == "customer") {
            titleView?.setChangeTitle(true)
        }

        operationList = getOperationList()
        // An empty string clears the right image when there are no operations.
        titleView?.setRightImage(if (operationList.isEmpty()) "" else "operation_menu")
    }

    /**
     * 初始化批量操作
     */
    private fun initBatchOperationView() {
        // All the lateinit handles must be assigned before the views are initialised, or reading
        // them throws.
        batchOperationView?.bindCancel(batchOperationViewCancelHandle)
        batchOperationView?.bindConfirm(batchOperationViewConfirmHandle)

        if (selectType == 2) {
            // In multi-select mode, batch mode starts at once with a synthetic operation that acts
            // on many records, labelled with the entry field.
            val buttonString = """{"text":"$enterFieldLabel","id":"selectListMultiField","optRecords":"many"}"""
            val button = buttonString.toJSONObject()
            operationBatchMethod(OperationModel(moduleId, button))
        }
    }

    /**
     * 初始化查询操作条
     */
    private fun initSearchOperationBar() {
        if (isMyPick) {
            // My pick hides the bar and never binds its handles.
            searchOperationBar?.visibility = View.GONE
            return
        }

        val quickSwitchList = viewModel?.quickSwitchList
        if (!quickSwitchList.isNullOrEmpty()) {
            searchOperationBar?.openSwitch(true)
            // The bar shows the title of the first quick switch.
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
        searchOperationBar?.bindSearch(searchOperationBarSearchHandle)
        searchOperationBar?.bindSwitch(searchOperationBarSwitchHandle)
        searchOperationBar?.bindFilter(searchOperationBarFilterHandle)
        searchOperationBar?.bindMarkFilter(searchOperationBarMarkFilterHandle)
    }

    /**
     * 初始化我的拾取头部条
     */
    private fun initMyPickHeaderView() {
        if (!isMyPick) return

        val installTaskExist = ModuleHelper.existInstallTask
        val repairTaskExist  = ModuleHelper.existRepairTask
        // When exactly one of install or repair task exists, the header stays hidden. Only the
        // empty view is pushed down 50 dp.
        if (installTaskExist && !repairTaskExist || !installTaskExist && repairTaskExist) {
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            params.topMargin = DeviceHelper.getPixel(this, 50.0F)
            emptyView?.layoutParams = params
            return
        }

        // Guards against binding the handle and loading the totals a second time if this runs
        // again.
        if (myPickHeaderView?.visibility == View.VISIBLE) return

        myPickHeaderView?.visibility = View.VISIBLE
        myPickHeaderView?.bindChangeTask(myPickHeaderViewChangeTaskHandle)

        // load the totals of install task and repair task
        val conditionInstall = mapOf("myConfirm" to true)
        StoreHelper.loadData("install_task", conditionInstall) { _, data ->
            val total = data.parseInt("total")
            myPickHeaderView?.setTaskTitle("install_task", total)
            // With no install tasks the header moves to repair. The two loads are not ordered, so
            // the repair title may arrive first.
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
            // A refresh always restarts from the first page.
            page = 1
            val moduleName = ModuleHelper.getUnderLineModuleId(moduleId)
            val tableName = "${ModuleHelper.getSmallHumpModuleId(moduleName)}mlist"
            val offlineModule = SharedPreferencesHelper.getOfflineModule(this)
            val offlineModuleList = offlineModule?.toJSONArray()?.toStringList() ?: emptyList()
            if (LoginHelper.accountModel.isOffline && offlineModuleList.contains(moduleName)) {
                // 离线版
                if (viewId.lowercase() == tableName.lowercase() && !HttpRequestHelper.checkConnectOfNetwork()) {
                    loadStoreDataFormSqlite(tableName.lowercase())
                } else {
                    loadStoreData()
                }
            } else {
                // 在线版
                loadStoreData()
            }
            // Load more is re-enabled on every refresh.
            listRefreshLayout?.setEnableLoadMore(true)
        }
        listRefreshLayout?.setOnLoadMoreListener {
            // The page is advanced before loading, so the load fetches the next page.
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
            // The swipe menu item id is used as an index into the module operations. If the index
            // is out of range or the row is gone, the tap does nothing.
            val item = moduleModel?.operationList?.getOrNull(menuItem!!.id)
            val record = storeModel.dataList.getOrNull(position)
            if (item != null && record != null) {
                // The swiped row is recorded before the operation runs.
                showRowIndex = position
                leftSwipeOperationMethod(item, record, position)
            }
            false
        }
    }

}
