package com.talvidor.crmv.activity

import android.app.Activity
import android.view.ViewGroup
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.snail.swipemenulistview.SwipeMenuListView
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.receivers.NetStatusReceiver
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.viewModels.ListSearchItemModel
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
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.PayMoneyCodeView
import org.json.JSONObject
import java.io.File
import java.util.Date

class ListActivity2: Activity() {

    // 状态

    private var ids: List<String> = listOf()
    internal var moduleModel: ModuleModel? = null
    internal var moduleId = ""
    internal var viewModel: ViewModel? = null
    internal var viewId = ""
    internal var menuModel: MenuModel? = null
    private var menuId = ""
    private var isMyPick = false
    internal var enterTitle = ""
    private var enterUrl = ""
    private var enterSearchParameters: Map<String, Any> = mapOf()
    private var enterSearchConditions: List<Any> = listOf()
    private var enterSelectValues: List<String> = listOf()
    private var enterFieldLabel = ""
    private var enterInitValues: JSONObject? = null
    private var enterPerigonItemModel: PerigonItemModel? = null
    private var selectType: Int = 0
    private var ocrFilePath: File? = null
    private var cardFilePath: File? = null
    private var scanParameters: Map<String, Any>? = null
    private var quickSwitchParameters: Map<String, Any>? = null
    private var switchModuleParameters: Map<String, Any>? = null


    private var netStatusReceiver: NetStatusReceiver? = null


    // 视图

    internal var listRefreshLayout: SmartRefreshLayout? = null
    /**
     * Reading a lateinit view before it is assigned throws UninitializedPropertyAccessException,
     * so these must only be touched after the views are set up.
     */
    private lateinit var titleView: CustomTitleView
    private var listView: SwipeMenuListView? = null
    private lateinit var searchOperationBar: ListSearchOperationBar

    internal var searchView: ListSearchView? = null
    private var quickSwitchView: ListQuickSwitchView? = null
    /**
     * The lateinit rule described for titleView also applies to all three filter views.
     */
    internal lateinit var filterView: ListFilterView
    private lateinit var addMarkFilterView: ListFilterView
    private lateinit var markFilterView: ListFilterView
    private var menuSwitchView: ListQuickSwitchView? = null
    private var operationView: OperationView? = null
    private var datePickerView: CustomDatePickerView? = null
    private var codeBarView: PayMoneyCodeView? = null

    // 列表视图

    private var listHeaderView: ListListHeaderView? = null
    private var listAdapter: ListListAdapter? = null
    private var emptyView: ListEmptyView? = null

    // 批量操作视图

    private var batchOperationView: BatchOperationView? = null

    // 数据

    internal val storeModel = StoreModel()
    private var operationList: List<OperationModel> = listOf()
    private var currentOperation: OperationModel? = null
    /**
     * Paging starts at 1, not 0.
     */
    private var page = 1
    private var queryString = ""
    /**
     * The references are val but the contents are mutable, so a new query is built by clearing and
     * refilling these collections, not by reassigning them.
     */
    private val queryParameters = mutableMapOf<String, Any>()
    private val queryConditions = mutableListOf<Any>()
    private var leftSwipeRecord: JSONObject? = null
    private var myPickHeaderView: ListMyPickHeaderView? = null
    private var filterSearchConditions: List<Any> = listOf()
    private var markFilterSearchConditions: MutableList<String> = mutableListOf()
    /**
     * Row positions are kept in a set, so selecting the same row twice leaves a single entry.
     */
    private val selectedRowsSet = mutableSetOf<Int>()
    private val qualifiedRowsSet = mutableSetOf<Int>()
    internal var ocrInitValues: JSONObject? = null
    internal var scanCardResultData: Pair<JSONObject, JSONObject>? = null
    private var filterOperationIds: List<String> = listOf()
    private var showContentSet = mutableSetOf<Int>()
    private var showRowIndex: Int? = null

    // 回调

    private val titleViewBackHandle: () -> Unit = {}
    private val titleViewTitleChangeHandle: (Boolean) -> Unit = { _: Boolean -> }
    private val titleViewRightHandle: () -> Unit = {}
    private val batchOperationViewCancelHandle: () -> Unit = {}
    private val batchOperationViewConfirmHandle: () -> Unit = {}
    private val searchOperationBarSearchHandle: () -> Unit = {}
    private val searchOperationBarSwitchHandle: (Boolean) -> Unit = { _: Boolean -> }
    private val searchOperationBarFilterHandle: (Boolean) -> Unit = { _: Boolean -> }
    private val searchOperationBarMarkFilterHandle: (Boolean) -> Unit = { _: Boolean -> }
    private val myPickHeaderViewChangeTaskHandle: (String) -> Unit = { _: String -> }
    private val searchViewSearchHandle: (ListSearchItemModel) -> Unit = { _: ListSearchItemModel -> }
    private val searchViewCancelHandel: () -> Unit = { }
    /**
     * Unlike the val handlers around it, this and eventHandler are nullable vars, so they can be
     * replaced or cleared at run time and need a null check before each call.
     */
    private var searchEmployeeHandler: ((String, ViewGroup) -> Unit)? = null
    private val quickSwitchViewDidSelectItemHandle: (ListQuickSwitchView.QuickSwitchModel) -> Unit = { _: ListQuickSwitchView.QuickSwitchModel -> }
    private val quickSwitchViewCancelHandel: () -> Unit = { }
    private val filterViewConfirmHandle: (filterValues: List<Any>) -> Unit = { _: List<Any> -> }
    private val markFilterViewConfirmHandle: (filterValues: List<Any>) -> Unit = { _: List<Any> -> }
    private val addMarkViewConfirmHandle: (filterValues: List<Any>) -> Unit = { _: List<Any> -> }
    private val addMarkViewCancleBlock: () -> Unit = {}
    private val filterViewCancelHandel: () -> Unit = { }
    private val filterViewSelectDateHandle: () -> Unit = { }
    private val menuSwitchViewDidSelectItemHandle: (ListQuickSwitchView.QuickSwitchModel) -> Unit = { _: ListQuickSwitchView.QuickSwitchModel -> }
    private val menuSwitchViewDidSelectItemOfSwitchModuleHandle: (ListQuickSwitchView.QuickSwitchModel) -> Unit = { _: ListQuickSwitchView.QuickSwitchModel -> }
    private val menuSwitchViewCancelHandel: () -> Unit = { }
    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit = { _: OperationModel -> }
    private val datePickerViewSelectedDateHandle: (Date) -> Unit = { _: Date -> }
    private val itemShowContentHandler: (Boolean, Int) -> Unit = {_: Boolean, _: Int -> }
    private var eventHandler: ((EventBusMessage) -> Unit)? = null

    companion object {
        /**
         * Keys for Intent extras; the sending and receiving sides must use these same strings for
         * a value to arrive.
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
         * Request codes must stay distinct from one another because a returning result is matched
         * by its code alone; 1001 through 1008 are already taken.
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
         * These keys are matched exactly as spelled, including "offlineinster", so changing one
         * breaks any code that reads the extra under the old string.
         */
        const val INTENT_EXTRA_BACK_OFFLINE_INSTER_RESULT = "offlineinster"
        const val INTENT_EXTRA_BACK_PASS_SCAN_RESULT = "result"
        const val INTENT_EXTRA_BACK_PASS_RECORD_DATA = "RECORD_DATA"
        /**
         * Same key string as INTENT_EXTRA_BACK_PASS_RECORD_DATA, so one result Intent can carry
         * only one of the two, and putting either overwrites the other.
         */
        const val INTENT_EXTRA_BACK_EFFERENT_RECORD_DATA = "RECORD_DATA"

    }
}
