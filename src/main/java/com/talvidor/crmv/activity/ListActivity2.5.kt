package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel
import com.talvidor.crmv.viewModels.FilterItemData
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel
import com.talvidor.crmv.viewModels.FilterItemNumberModel
import com.talvidor.crmv.viewModels.FilterItemTextModel
import com.talvidor.crmv.viewModels.ListSearchItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ListFilterView
import com.talvidor.crmv.views.ListQuickSwitchView
import com.talvidor.crmv.views.ListQuickSwitchView.QuickSwitchModel
import com.talvidor.crmv.views.ListSearchOperationBar
import com.talvidor.crmv.views.ListSearchView
import com.talvidor.crmv.views.OperationView
import com.talvidor.crmv.views.OperationView.OperationViewModel
import org.json.JSONObject

class ListActivity2 : Activity() {

    private var operationView: OperationView? = null //操作菜单视图
    private var titleView: CustomTitleView? = null //标题视图
    private var searchOperationBar: ListSearchOperationBar? = null //搜索操作视图
    private var quickSwitchView: ListQuickSwitchView? = null //列表快速切换选项
    private var menuSwitchView: ListQuickSwitchView? = null //模块切换选项
    private var markFilterView: ListFilterView? = null //标记过滤选项
    private var addMarkFilterView: ListFilterView? = null //批量标记选项
    private var filterView: ListFilterView? = null //高级搜索选项
    private var searchView: ListSearchView? = null //搜索视图

    private var moduleId: String = "" //模块编号
    private var menuId: String = ""//列表类型
    private var menuModel: MenuModel? = null //列表类型
    private var moduleModel: ModuleModel? = null //模块数据模型
    private var viewModel: ViewModel? = null //列表数据模型
    private var operationList: List<OperationModel> = emptyList()//批量操作列表
    private var queryString: String = ""
    private var filterSearchConditions: List<Any> = emptyList()
    private var markFilterSearchConditions: List<String> = ArrayList()
    private var quickSwitchParameters: Map<String, Any>? = null
    private var isMyPick: Boolean = false//是否是我的相关

    // Event handlers bound to the views; assigned in the class initializer
    private val searchViewSearchHandle: (ListSearchItemModel) -> Unit
    private val searchViewCancelHandel: () -> Unit
    private var searchEmployeeHandler: (String, ViewGroup) -> Unit
    private val quickSwitchViewDidSelectItemHandle: (QuickSwitchModel) -> Unit
    private val quickSwitchViewCancelHandel: () -> Unit
    private val filterViewConfirmHandle: (List<Any>) -> Unit
    private val markFilterViewConfirmHandle: (List<Any>) -> Unit
    private val addMarkViewConfirmHandle: (List<Any>) -> Unit
    private val addMarkViewCancleBlock: () -> Unit
    private val filterViewCancelHandel: () -> Unit
    private val filterViewSelectDateHandle: () -> Unit
    private val menuSwitchViewDidSelectItemHandle: (QuickSwitchModel) -> Unit
    private val menuSwitchViewDidSelectItemOfSwitchModuleHandle: (QuickSwitchModel) -> Unit
    private val menuSwitchViewCancelHandel: () -> Unit
    private val operationViewDidSelectItemHandle: (OperationModel) -> Unit

    /**
     * 初始化搜索视图
     */
    private fun initSearchView() {
        // Re-initialising drops any previous query text.
        queryString = ""
        searchView?.bindSearch(searchViewSearchHandle)
        searchView?.bindCancel(searchViewCancelHandel)
        searchView?.bindSearchEmployee(searchEmployeeHandler)
        val modelList: ArrayList<ListSearchItemModel> = ArrayList()
        val mohuStr = moduleModel?.mohuStr ?: LanguagesHelper.uiListGlobalSearch
        // Falls back to the global search label when the module has no mohuStr or an empty one.
        val label = if (mohuStr.isEmpty()) LanguagesHelper.uiListGlobalSearch else mohuStr
        val defaultModel = ListSearchItemModel("""
                {
                "label": "$label",
                "name": "searchValue",
                "xtype": "textfield"
                }""".toJSONObject())
        modelList.add(defaultModel)
        // The menu's field list takes precedence over the module's; with neither, only the default
        // search item is offered.
        val fields = menuModel?.dictFields ?: moduleModel?.dictFieldList ?: emptyList()
        for (fieldDict in fields) {
            // A field without "xtype" falls back to "pageType", and the match ignores case.
            val xtype = fieldDict.parseString(if (fieldDict.has("xtype")) "xtype" else "pageType")
            when (xtype.toLowerCase()) {
                "textfield","selectlistfield" -> {
                    modelList.add(ListSearchItemModel(fieldDict))
                }
            }
        }
        // 特殊处理离线模块
        if (isOfflineView()) {
            // Offline views replace every search item with one text field, labelled by the first
            // fieldSet entry, so this needs viewModel set and fieldSet non-empty.
            val field = (viewModel!!.fieldSet[0] as JSONObject).parseString("label")
            modelList.clear()
            modelList.add(ListSearchItemModel("""
                {
                "label": "$field",
                "name": "searchValue",
                "xtype": "textfield"
                }""".toJSONObject()))
        }
        // Index 0 selects the first item, which is the global search field (or the offline field).
        searchView?.setItemModelList(modelList, 0)
    }

    /**
     * 初始化列表切换视图
     */
    private fun initQuickSwitchView() {
        // 处理我的相关
        if (isMyPick) return
        // Cleared only after the isMyPick check, so in that case the previous parameters stay in
        // place; with no buttons they end up null.
        quickSwitchParameters = null
        val buttons = viewModel?.quickSwitchList ?: return
        if (buttons.isEmpty()) return
        val modelList: ArrayList<QuickSwitchModel> = ArrayList()
        for ((index, button) in buttons.mapIndexed { index, jsonObject -> index to jsonObject }) {
            val title = button.parseString("title")
            val paramStr = button.parseString("param")
            // An unparseable param string becomes an empty map, so the button still appears.
            val parameters = ParametersHelper.parseFixedParameters(paramStr) ?: emptyMap()
            // Only the first button starts out selected.
            val model = QuickSwitchModel(title, index == 0, parameters)
            modelList.add(model)
        }
        quickSwitchView?.setModelList(modelList)
        quickSwitchView?.bindDidSelectItem(quickSwitchViewDidSelectItemHandle)
        quickSwitchView?.bindCancel(quickSwitchViewCancelHandel)
        // modelList is non-empty because buttons was checked above. The first button's parameters
        // become the active ones, and the cast gives null if its value is not a Map.
        val defaultParameters = modelList.first().value as? Map<String, Any>
        quickSwitchParameters = defaultParameters
    }

    private fun initAddMarkView() {
        val markset = viewModel?.markset ?: emptyList()
        val modelList: MutableList<FilterItemData> = markset.map { markModel ->
            val filterModel = FilterItemChooseModel(markModel, 0L)
            // Marks without options are dropped. If none remain, the view keeps whatever model
            // list it had before.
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
        addMarkFilterView?.setListActivity(true)
        addMarkFilterView?.setVisibility(View.VISIBLE)
        addMarkFilterView?.setCancleTitle("取消")
    }

    private fun initMarkFilterView() {
        // Previous mark selections are discarded on each rebuild.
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
        markFilterView?.setListActivity(true)
    }

    /**
     * 初始化过滤视图
     */
    private fun initFilterView() {
        // Previous advanced-search conditions are discarded on each rebuild.
        filterSearchConditions = emptyList()
        val filedDicts = menuModel?.dictFields ?: moduleModel?.dictFieldList ?: emptyList()
        val modelList = filedDicts.mapNotNull {
            val itemType = it.parseString("xtype")
            val pageType = it.parseString("pageType")
            // A pageType of numberfield overrides whatever xtype says.
            val finalType = if (pageType == "numberfield") pageType else itemType
            // Select and multi-select fields with no options are dropped, but toggle fields are
            // always kept. Unknown types are skipped.
            val filterModel: FilterItemData? = when (finalType.toLowerCase()) {
                "textfield" -> FilterItemTextModel(it)
                "numberfield" -> FilterItemNumberModel(it)
                "selectlistfield" -> FilterItemTextModel(it)
                "selectfield" -> {
                    val selectFilterItem = FilterItemChooseModel(it)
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
                    val selectFilterItem = FilterItemChooseModel(it, 0.toFloat())
                    selectFilterItem
                }
                "timefield" -> FilterItemDateRangeModel(it)
                else -> null
            }
            filterModel
        }.toMutableList()
        // The filter entry on the search bar is enabled only when at least one filter item was
        // built.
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
        filterView?.setListActivity(true)
    }


    /**
     * 初始化列表切换视图
     */
    private fun initMenuSwitchView() {
        val module = moduleModel ?: return
        // The switcher only appears when there are at least two menus to choose from.
        if (module.menuList.size < 2) return
        var selectedIndex = 0
        // When several menus share menuId, the last match wins; with no match the first menu is
        // selected.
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
        // Only the customer module gets the own/shared switch, and only when customer sharing
        // exists.
        if (!ModuleHelper.existCustomerShare || moduleId != "customer") return
        val models: ArrayList<QuickSwitchModel> = ArrayList()
        val modelModel: JSONObject = """{"moduleId":"customer","viewId":"customerMList"}""".toJSONObject()
        // The selection is read from menuSwitchView's current index before setModelList replaces
        // the models, so the chosen side survives a rebuild.
        models.add(QuickSwitchModel(LanguagesHelper.uiListMyCustomer, menuSwitchView?.curSelectedIndex == 0, modelModel))
        val shareModel: JSONObject = """{"moduleId":"customer_share","viewId":"customerShareMList","searchParams":{"shareType":3}}""".toJSONObject()
        models.add(QuickSwitchModel(LanguagesHelper.uiListShareCustomer, menuSwitchView?.curSelectedIndex == 1, shareModel))
        menuSwitchView?.setModelList(models)
        menuSwitchView?.bindDidSelectItem(menuSwitchViewDidSelectItemOfSwitchModuleHandle)
        menuSwitchView?.bindCancel(menuSwitchViewCancelHandel)
    }

    private fun initOperationView() {
        operationList = when (moduleId) {
            "my_task_wf" -> {
                // The tab selected in quickSwitchView decides the operations here, so that view
                // must already hold its selection: tab 0 keeps only completeTask, tab 1 only
                // claimTask, and any other index or a missing view gives none.
                when (quickSwitchView?.curSelectedIndex) {
                    0 -> getOperationList().filter { operation -> operation.operationId == "completeTask" }
                    1 -> getOperationList().filter { operation -> operation.operationId == "claimTask" }
                    else -> emptyList()
                }
            }
            "notify" -> {
                // The notify module takes the module's own operation list, not getOperationList().
                moduleModel?.operationList.orEmpty()
            }
            else -> getOperationList()
        }
        // An empty image name is passed when there are no operations to show.
        titleView?.setRightImage(if (operationList.isEmpty()) "" else "operation_menu")
        val modelList = operationList.map { operationModel ->
            OperationViewModel(operationModel.text, operationModel.operationId, operationModel)
        }
        operationView?.setModelList(modelList)
        operationView?.bindDidSelectItem(operationViewDidSelectItemHandle)
    }
}
