package com.talvidor.crmv.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.snail.swipemenulistview.SwipeMenuListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.receivers.NetStatusReceiver
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.CustomDatePickerView
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListEmptyView
import com.talvidor.crmv.views.ListFilterView
import com.talvidor.crmv.views.ListListHeaderView
import com.talvidor.crmv.views.ListMyPickHeaderView
import com.talvidor.crmv.views.ListQuickSwitchView
import com.talvidor.crmv.views.ListSearchOperationBar
import com.talvidor.crmv.views.ListSearchView
import com.talvidor.crmv.views.MyRefreshHeader
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.PayMoneyCodeView
import java.io.File
import org.json.JSONObject

@SuppressLint("CutPasteId", "ResourceType")
class ListActivity2 : Activity() {
    private var codeBarView: PayMoneyCodeView? = null
    private var titleView: CustomTitleView? = null
    private var ids: List<String> = listOf()

    internal var moduleId = ""
    internal var viewId = ""
    private var menuId = ""
    internal var enterTitle = ""
    private var enterUrl = ""
    private var enterSearchParameters: Map<String, Any> = mapOf()
    private var enterSearchConditions: List<Any> = listOf()
    private var enterInitValues: JSONObject? = null
    private var enterSelectValues: List<String> = listOf()
    private var enterFieldLabel = ""
    private var enterPerigonItemModel: PerigonItemModel? = null

    private var batchOperationView: BatchOperationView? = null
    private var searchOperationBar: ListSearchOperationBar? = null
    private var listHeaderView: ListListHeaderView? = null

    private var myPickHeaderView: ListMyPickHeaderView? = null
    private var isMyPick = false

    private var listRefreshLayout: SmartRefreshLayout? = null

    private var listView: SwipeMenuListView? = null
    private var searchView: ListSearchView? = null
    private var filterView: ListFilterView? = null
    private var markFilterView: ListFilterView? = null
    private var addMarkFilterView: ListFilterView? = null
    private var quickSwitchView: ListQuickSwitchView? = null
    private var quickSwitchParameters: Map<String, Any>? = null
    private var menuSwitchView: ListQuickSwitchView? = null
    private var switchModuleParameters: Map<String, Any>? = null
    private var operationView: OperationView? = null
    private var datePickerView: CustomDatePickerView? = null
    private var emptyView: ListEmptyView? = null


    private var filterSearchConditions: List<Any> = listOf()
    private var markFilterSearchConditions: MutableList<String> = mutableListOf()
    private var filterOperationIds: List<String> = listOf()
    private var selectType = 0
    private var showContentSet: MutableSet<Int> = mutableSetOf()
    private var ocrFilePath: File? = null
    private var netStatusReceiver: NetStatusReceiver? = null

    /**
     * Only set when the offline check in onCreate passed; unregistering a receiver that was never
     * registered throws IllegalArgumentException, so the null check must stay.
     */
    override fun onDestroy() {
        super.onDestroy()
        netStatusReceiver?.let {
            unregisterReceiver(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list2)
        initInjectViews()
        initEnterData()
        // Title setup reads titleView and enterTitle, so views and intent extras must be loaded
        // first.
        initTitleView()
        initModule()
        if (OffLineHelper.systermyHaveOffLineMoudel(this)) {
            netStatusReceiver = NetStatusReceiver()
            var filter = IntentFilter()
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(netStatusReceiver, filter)

            // Each connectivity broadcast triggers a list refresh, so the list reloads when the
            // network comes back or drops.
            netStatusReceiver!!.setCallBackNetWork(object : NetStatusReceiver.CallBackNetWork {
                override fun callBack(content: String?) {
                    listRefreshLayout?.autoRefresh()
                }
            })
        }

    }

    private fun initInjectViews() {
        codeBarView = findViewById(R.id.pay_money_code_view)
        // The "as?" casts leave a field null if the view is missing or of another type; every
        // later use goes through safe calls.
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        batchOperationView = findViewById<View>(R.id.batch_operation_view) as? BatchOperationView
        searchOperationBar = findViewById<View>(R.id.search_operation_bar) as? ListSearchOperationBar
        listHeaderView = findViewById(R.id.list_header_bar)
        myPickHeaderView = findViewById<View>(R.id.my_pick_header_view) as? ListMyPickHeaderView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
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
        // With no intent every field keeps its default: empty strings, empty collections, null
        // models, 0 and false.
        if (intent == null) {
            return
        }
        //解析数据
        moduleId = intent.getStringExtra("MODULE_ID") ?: ""
        viewId = intent.getStringExtra("VIEW_ID") ?: ""
        menuId = intent.getStringExtra("MENU_ID") ?: ""

        enterTitle = intent.getStringExtra("ENTER_TITLE") ?: ""
        enterUrl = intent.getStringExtra("ENTER_URL") ?: ""
        // Only the exact string "true" shows the message; absent or any other value is ignored.
        var xiaosan = intent.getStringExtra("xiaosan") ?: ""
        if (xiaosan == "true") {
            Global.showMessage("从其他app进来")
        }
        //SEARCH_PARAMETERS
        var searchParametersStr = intent.getStringExtra("ENTER_SEARCH_PARAMETERS") ?: ""
        enterSearchParameters = searchParametersStr.toJSONObject().toMap()
        //SEARCH_CONDITIONS
        var searchConditionsStr = intent.getStringExtra("ENTER_SEARCH_CONDITIONS") ?: ""
        enterSearchConditions = searchConditionsStr.toJSONArray().toJSONList()
        //INIT_VALUES
        var initValuesStr = intent.getStringExtra("ENTER_INIT_VALUES") ?: ""
        // enterInitValues stays null unless a non-empty extra is given.
        if (initValuesStr.isNotEmpty()) {
            enterInitValues = initValuesStr.toJSONObject()
        }
        //INIT_SELECT_VALUES
        var initSelectValuesStr = intent.getStringExtra("ENTER_INIT_SELECT_VALUES") ?: ""
        // Only each entry's "id" is kept, e.g. [{"id":"a"},{"id":"b"}] gives ["a","b"]; with no
        // entries enterSelectValues stays empty.
        var selectValues: List<JSONObject> = initSelectValuesStr.toJSONArray().toJSONList()
        if (selectValues.isNotEmpty()) {
            var ids = mutableListOf<String>()
            selectValues.forEach {
                ids.add(it.parseString("id"))
            }
            enterSelectValues = ids
        }

        // Defaults to 0 when the extra is absent.
        selectType = intent.getIntExtra("SELECT_TYPE", 0)

        enterFieldLabel = intent.getStringExtra("ENTER_FIELD_LABEL") ?: ""

        isMyPick = intent.getBooleanExtra("IS_MY_PICK", false)
        var enterperigonitemStr = intent.getStringExtra("ENTER_PERIGON_ITEM") ?: ""
        // enterPerigonItemModel stays null unless a non-empty extra is given.
        if (enterperigonitemStr.isNotEmpty()) {
            enterPerigonItemModel = PerigonItemModel(enterperigonitemStr.toJSONObject())
        }
    }

    private fun initTitleView() {
        //页面标题
        titleView?.setTitle(enterTitle)
        titleView?.bindBack(titleViewBackHandle)
        titleView?.bindTitleChange(titleViewTitleChangeHandle)
        titleView?.bindRight(titleViewRightHandle)
    }

    /**
     * True only when all four hold: the account is offline, the module is in the stored offline
     * list, viewId matches the derived "mlist" view ignoring case, and there is no network
     * connection.
     */
    private fun isOfflineView(): Boolean {
        val offlineModuleId = ModuleHelper.getUnderLineModuleId(moduleId)
        val mlistView = ModuleHelper.getSmallHumpModuleId(offlineModuleId) + "mlist"

        // A missing stored list becomes an empty list, so the check then returns false.
        val offlinemoudel =
            SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList()
                ?: listOf()
        return LoginHelper.getAccountModel()
            .isOffline() && offlinemoudel.contains(offlineModuleId) && viewId.toLowerCase() == mlistView.toLowerCase() && !HttpRequestHelper.checkConnectOfNetwork()
    }


    /**
     * These handlers are property initializers that run at construction, so they exist before
     * onCreate binds them to the title view.
     */
    private val titleViewBackHandle = {
        finish()
    }

    private val titleViewTitleChangeHandle = { open: Boolean ->
    }
    private val titleViewRightHandle = {

    }


}
