/*
 * Builds the workbench screen: a portal request returns a list of entries, and each entry's xtype
 * decides which model class is made and which of two lists it joins, workbench items or chart
 * items. Every model then starts its own request, and the response is stored back into that model.
 * The title view's selected index picks which list the one shared WorkbenchListAdapter shows, and
 * a loader pushes a changed model to the adapter only while its tab is visible. Adapter callbacks
 * send item loads and taps back into these loaders or into other activities. listModel and
 * enterRegionModel remember which item to reload after a return, and department and chance-field
 * lists are cached after their first non-empty fetch.
 */
package com.talvidor.crmv.fragment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.FormActivity
import com.talvidor.crmv.activity.ListActivity2
import com.talvidor.crmv.activity.MainActivity
import com.talvidor.crmv.activity.ScheduleActivity
import com.talvidor.crmv.activity.SelectDateActivity
import com.talvidor.crmv.adapter.WorkbenchListAdapter
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkbenchDeptModel
import com.talvidor.crmv.viewModels.WorkbenchItemBarChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemBaseModel
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemGaguesChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel
import com.talvidor.crmv.viewModels.WorkbenchItemNewBulletinModel
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel
import com.talvidor.crmv.viewModels.WorkbenchItemStyle
import com.talvidor.crmv.viewModels.WorkbenchItemWebChartModel
import com.talvidor.crmv.views.WorkbenchTitleView
import com.talvidor.crmv.widget.WaitDialog

import java.util.Date

import org.json.JSONObject

class WorkbenchFragment : Fragment() {

    /**
     * Both views come from the inflated layout through `as?`, so they stay null if the ids are
     * missing or of another type, and every use is null-safe.
     */
    private var titleView: WorkbenchTitleView? = null
    private var listView: ListView? = null

    private var listAdapter: WorkbenchListAdapter? = null
    private var date = Date()
    /**
     * The today's-schedule plain model that is reloaded after a schedule or form activity returns,
     * or when the SCHUDE_CHANGE broadcast arrives; loadPortalData, itemLoadMoreHandle and
     * clickCellBlock assign it.
     */
    private var listModel:WorkbenchItemPlainModel?=null
    private var moudle: ModuleModel? = null

    /**
     * Holds the models shown on tab 0, while chartItemList holds those for tab 1; each model's
     * index is its own list's size when created, so both lists number from 0.
     */
    private val workbenchItemList = arrayListOf<WorkbenchItemBaseModel>()
    private val chartItemList = arrayListOf<WorkbenchItemBaseModel>()

    companion object {
        // These request codes tell results apart in onActivityResult; the extra key carries the
        // picked date as epoch milliseconds.
        const val REQUEST_CODE_SELECT_DATE = 101
        const val REQUEST_CODE_SELECT_SCHUDE=102
        const val INTENT_EXTRA_BACK_PASS_DATE_VALUE = "DATE_VALUE"
    }

    /**
     * Assigned in onCreateView and unregistered in onDestroyView, so those two calls must stay
     * paired for each view.
     */
    lateinit var schudeChangeReceiver: SchudeChangeReceiver


    /**
     * Reloads the whole portal, which clears and rebuilds both item lists.
     */
    fun refreshData() {
        loadPortalData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The portal load starts before any view exists; if it finishes first, refreshListView
        // builds the adapter but has no listView to attach it to.
        loadPortalData()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_workbench, container, false)
        initInjectViews(view)
        initTitleView()
        initListView()

        // Covers a portal response that arrived before the view: the adapter built then is
        // attached to the new listView here.
        if (listAdapter != null) {
            refreshListView()
        }
        // 注册广播
        val schudeIntentFilter = IntentFilter()
        schudeIntentFilter.addAction("SCHUDE_CHANGE")
        schudeChangeReceiver = SchudeChangeReceiver()
        // Registered on every view creation and removed in onDestroyView, so a recreated view does
        // not stack receivers.
        this.context!!.registerReceiver(schudeChangeReceiver, schudeIntentFilter)

        return view
    }

    override fun onDestroyView() {
        this.context?.unregisterReceiver(schudeChangeReceiver)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // 是否设置了自动刷新
        if (LoginHelper.accountModel.workBenchAutoLoad){
            // With auto-load on, every workbench-tab item except the one just entered is
            // refreshed, and the entered one is refreshed once below; chart items are not part of
            // this pass.
            workbenchItemList
                    .filterNot {
                                    // Items are matched by style plus index because indices are
                                    // per list, so an index alone could match an item of another
                                    // kind.
                                    it.style==enterRegionModel?.style && it.index ==enterRegionModel?.index
                               }
                    .forEach(this::refreshRegionData)
        }

        // 刷新进入过的区域
        enterRegionModel?.let {
            this.refreshRegionData(it)
            enterRegionModel = null
        }
    }

    private var enterRegionModel:WorkbenchItemBaseModel? = null

    private fun initInjectViews(view: View) {
        titleView = view.findViewById(R.id.title_view) as? WorkbenchTitleView
        listView = view.findViewById(R.id.list_view) as? ListView
    }

    private fun initTitleView() {
        // The handler ignores the index it is given, and refreshListView reads
        // titleView.selectedIndex again.
        titleView?.bindChange(this::titleViewChangeHandle)
    }

    private fun titleViewChangeHandle(index: Int) {
        refreshListView()
    }

    internal fun refreshListView() {
        val list:MutableList<WorkbenchItemBaseModel>?
        list=if(titleView != null && titleView!!.selectedIndex == 1) {
                 chartItemList
             }else{
                  workbenchItemList
             }

        // The adapter is built and wired once, so the callbacks survive tab switches; later calls
        // only swap the model list it shows.
        if (listAdapter ==null) {
            listAdapter = WorkbenchListAdapter(this.context!!, list)
            listAdapter?.bindLoadPlainData(this::itemLoadPlainDataHandle)
            listAdapter?.bindMoreData(this::itemLoadMoreHandle)
            listAdapter?.bindClickItem(clickCellBlock)
            listAdapter?.bindLoadProportionData(this::itemLoadProportionDataHandle)
            listAdapter?.bindLoadNewBulletinData(this::itemLoadBulletinDataHandle)
            listAdapter?.bindLoadLineChartData(this::itemLoadLineChartDataHandle)
            listAdapter?.bindLoadBarChartData(this::itemLoadBarChartDataHandle)
            listAdapter?.bindLoadFunnelChartData(this::itemLoadFunnelChartDataHandle)
            listAdapter?.bindLoadGaugesChartData(this::itemLoadGaugesChartDataHandle)
            listAdapter?.bindSelectPlainItem(this::itemSelectPlainItemHandle)
            listAdapter?.bindSelectProportionItem(this::itemSelectProportionItemHandle)
            listAdapter?.bindFilterViewSelectDate(this::itemFilterViewSelectDateHandle)
        }else{
            listAdapter?.setModelList(list)
        }
        // The adapter is reassigned on every call, which also attaches one that was built before
        // listView existed.
        listView?.adapter = listAdapter
    }

    private fun itemLoadPlainDataHandle(model: WorkbenchItemPlainModel) {
        // A LIST item with the schedule title is loaded through the schedule module rather than a
        // URL request.
        if(model.style==WorkbenchItemStyle.LIST && model.titleModel.title=="今日日程"){
            loadTodaySchude(model)
        }else{
            loadPlainItemData(model)
        }
    }

    private fun itemLoadMoreHandle(model: WorkbenchItemPlainModel,index:Int) {
        // The model argument is not used; index must be a position in workbenchItemList holding a
        // WorkbenchItemPlainModel, or the cast throws.
        listModel=workbenchItemList[index] as WorkbenchItemPlainModel
        val intent = Intent(context, ScheduleActivity::class.java)
        intent.putExtra("ISHOME", true)
        // The result code makes onActivityResult reload listModel once ScheduleActivity returns.
        startActivityForResult(intent, REQUEST_CODE_SELECT_SCHUDE)
    }

    /**
     * position indexes workbenchItemList and row is not used; the tapped record opens the schedule
     * form, and the result reloads the schedule.
     */
    private val clickCellBlock = { itemModel: WorkbenchItemPlainModel.ItemModel, row: Int, position: Int ->
        listModel=workbenchItemList[position] as WorkbenchItemPlainModel
        val intent = Intent(context, FormActivity::class.java)
        intent.putExtra("MODULE_ID", "schedule")
        intent.putExtra("VIEW_ID", "scheduleMView")
        intent.putExtra("FORM_VALUES", itemModel.record.toString())
        intent.putExtra("FORMHOME", true)
        startActivityForResult(intent, REQUEST_CODE_SELECT_SCHUDE)
    }

    private fun itemLoadBulletinDataHandle(model: WorkbenchItemNewBulletinModel) {
        loadNewBulletin(model)
    }

    private fun itemLoadProportionDataHandle(model: WorkbenchItemProportionModel) {
        loadProportionItemData(model)
    }

    private fun itemLoadLineChartDataHandle(model: WorkbenchItemLineChartModel) {
        loadLineChartItemData(model)
    }

    private fun itemLoadBarChartDataHandle(model: WorkbenchItemBarChartModel) {
        loadBarChartItemData(model)
    }

    private fun itemLoadFunnelChartDataHandle(model: WorkbenchItemFunnelChartModel) {
        loadFunnelChartItemData(model)
    }

    private fun itemLoadGaugesChartDataHandle(model: WorkbenchItemGaguesChartModel) {
        loadGaugesChartItemData(model)
    }

    private fun itemSelectPlainItemHandle(model: WorkbenchItemPlainModel, itemModel: WorkbenchItemPlainModel.ItemModel) {

        val record = itemModel.record

        val mView = record?.let { it.parseString("mView") }

        val defaultViewId = ModuleHelper.getSmallHumpModuleId(itemModel.moduleId) + "MList"
        // Example: a record with mView set and a non-empty itemId uses mView; an empty itemId
        // falls back to the camel-cased module id plus "MList", whatever mView holds.
        val viewId = if (mView.isNullOrEmpty() || itemModel.itemId.isEmpty()) defaultViewId else mView

        // The notify module always uses a fixed list view and gets no search extras.
        val listViewId = if (itemModel.moduleId == "notify") "notifymclist" else viewId

        val intent = Intent(this.context, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", itemModel.moduleId)
        intent.putExtra("VIEW_ID", listViewId)

        if (itemModel.moduleId != "notify") {
            // When searchParameter is null, Kotlin's nullable toString() turns the result into the
            // text "null", while the conditions extra is left null.
            intent.putExtra("ENTER_SEARCH_PARAMETERS", itemModel.searchParameter?.toJSONObject().toString())
            intent.putExtra("ENTER_SEARCH_CONDITIONS", itemModel.searchCondition?.toString())
        }


        if (itemModel.itemId.isNotEmpty()) {
            // Only items with an itemId get the penetration URL as the list's data source.
            intent.putExtra("ENTER_URL", UrlHelper.workbenchPenetrationUrl)
        }

        this.startActivity(intent)
        // Recorded after the activity starts, so onResume refreshes this item on return.
        enterRegionModel = model
    }

    /**
     * Picks the view id as the plain-item handler does, but has no notify case and always sends
     * both search extras.
     */
    private fun itemSelectProportionItemHandle(model: WorkbenchItemProportionModel, itemModel: WorkbenchItemProportionModel.ItemModel) {
        val mView = itemModel.record?.parseString("mView")

        val defaultViewId = ModuleHelper.getSmallHumpModuleId(itemModel.moduleId) + "MList"
        val viewId = if (mView.isNullOrEmpty() || itemModel.itemId.isEmpty()) defaultViewId else mView

        val intent = Intent(this.context, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", itemModel.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", itemModel.searchParameter?.toJSONObject().toString())
        intent.putExtra("ENTER_SEARCH_CONDITIONS", itemModel.searchCondition?.toString())

        if (itemModel.itemId.isNotEmpty()) {
            intent.putExtra("ENTER_URL", UrlHelper.workbenchPenetrationUrl)
        }

        this.startActivity(intent)
        enterRegionModel = model
    }

    private fun itemFilterViewSelectDateHandle() {
        val intent = Intent(this.context, SelectDateActivity::class.java)
        startActivityForResult(intent, REQUEST_CODE_SELECT_DATE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQUEST_CODE_SELECT_DATE -> {
                if (data != null) {
                    val dateValue = data.getLongExtra(INTENT_EXTRA_BACK_PASS_DATE_VALUE, 0)
                    // A missing extra defaults to 0, so 0 is read as no selection and the epoch
                    // instant itself can never be applied.
                    if (dateValue == 0L) {
                        return
                    }

                    // Only the adapter takes the new date; no reload is started here.
                    listAdapter?.setSelectedDate(Date(dateValue))
                }
            }
            REQUEST_CODE_SELECT_SCHUDE ->{
                if(listModel!=null){
                    // Reloads the schedule remembered by the last more-tap or cell-tap.
                    loadTodaySchude(listModel!!)
                }
            }
        }
    }

    private fun loadPortalData() {
        val dialog = WaitDialog.showProgressDialog(this.context, "")

        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.workbenchPortalUrl, null) { isSuccess, dataDic ->

            dialog.dismiss()

            val success = dataDic.parseBoolean("success")
            // The error shows only when the transport and the success flag both failed and the
            // account is online; parsing goes on either way. Example: isSuccess true with success
            // false shows nothing.
            if (!isSuccess && !success && !LoginHelper.accountModel.isOffline) {
                Global.showMessage(LanguagesHelper.errorLoadWorkbenchPortalFailure)
            }

            // 一次性设置Model
            workbenchItemList.clear()
            // Both lists are cleared before rebuilding, so repeated loads replace entries, and
            // requests still running for old models update objects no longer listed.
            chartItemList.clear()

            val itemList = dataDic.parseJSONArray("data").toJSONList()
            itemList.forEach {
                val xtype = it.parseString("xtype")
                when (xtype) {
                    "agency",
                    "workBrief",
                    "customUserPortalAgency" -> {
                        // The index is the size before adding, so workbench models get 0, 1, 2 and
                        // so on in order.
                        val model = WorkbenchItemPlainModel(it, workbenchItemList.size)
                        workbenchItemList.add(model)


                        val title = it.parseString("title")
                        // The schedule entry is remembered in listModel for later reloads and
                        // loaded through the module path.
                        if(title=="今日日程"){
                            listModel=model
                            loadTodaySchude(model)
                        }else{
                            // isInit true means the item's own request shows no wait dialog.
                            loadPlainItemData(model, true)
                        }
                    }
                    "monthStat",
                    "customUserPortalStat" -> {
                        val model = WorkbenchItemProportionModel(it, workbenchItemList.size)
                        workbenchItemList.add(model)
                        loadProportionItemData(model, true)
                    }
                    "latestBulletinList" -> {
                        val model = WorkbenchItemNewBulletinModel(it, workbenchItemList.size)
                        workbenchItemList.add(model)
                        loadNewBulletin(model)
                    }
                    "saleChanceRankingChart",
                    "saleChanceMoneyRankingChart" -> {
                        // Chart models number their index from chartItemList, separate from the
                        // workbench list.
                        val model = WorkbenchItemFunnelChartModel(it, chartItemList.size)
                        chartItemList.add(model)
                        loadFunnelChartItemData(model, true)
                    }
                    "aimPerformance",
                    "customerUserPortalStatisticCharts" -> {
                        val model = WorkbenchItemBarChartModel(it, chartItemList.size)
                        chartItemList.add(model)
                        loadBarChartItemData(model, true)
                    }
                    "sale_trend_view" -> {
                        val model = WorkbenchItemLineChartModel(it, chartItemList.size)
                        chartItemList.add(model)
                        loadLineChartItemData(model, true)
                    }
                    "customDashboard" -> {
                        val model = WorkbenchItemGaguesChartModel(it, chartItemList.size)
                        chartItemList.add(model)

                        if (model.isEnableDeptSearch) {
                            // loadDeptData may call back at once from its cache or later after a
                            // request, and the adapter is updated only if the chart tab is
                            // showing.
                            loadDeptData { model.setGaugesFilterCondition(it)
                                if(titleView != null && titleView!!.selectedIndex == 1) {
                                    listAdapter?.updateModel(model)
                                }
                            }
                        }

                        if (model.isEnableDateSearch) {
                            // The date filter is set right away, before the gauge request below;
                            // the department filter can arrive after that request has started.
                            model.setGaugesDateFilterCondition()
                            if(titleView != null && titleView!!.selectedIndex == 1) {
                                listAdapter?.updateModel(model)
                            }
                        }

                        loadGaugesChartItemData(model, true)
                    }
                    "customUserPortalWebPage" -> {
                        // Web-page entries join the chart list with no data request.
                        val model = WorkbenchItemWebChartModel(it, chartItemList.size)
                        chartItemList.add(model)
                    }
                    else -> {
                        // 未支持的类型
                    }
                }
            }

            // All per-item requests have been started by now; their responses update single models
            // through updateModel later.
            refreshListView()
        }
    }

    /**
     * Only plain and proportion models can be refreshed here; any other model type is ignored.
     */
    private fun refreshRegionData(model:WorkbenchItemBaseModel) {
        if(model is WorkbenchItemPlainModel){
            loadPlainItemData(model)
        }else if(model is WorkbenchItemProportionModel){
            loadProportionItemData(model)
        }
    }

    internal fun loadNewBulletin(model: WorkbenchItemNewBulletinModel) {
        // The dialog is always shown for bulletins, since this loader has no isInit flag.
        val dialog = WaitDialog(this.context, "")
        dialog.show()

        // The parameters ask for one row sorted descending by detaCreated, so only the newest
        // bulletin is requested.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.workbenchBulletinUrl, mutableMapOf("limit" to "1", "sort" to "detaCreated", "dir" to "DESC")) { isSuccess, dataDic ->

            dialog.dismiss()

            if (!isSuccess || !dataDic.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
                return@requestOfBgThreadPost
            }

            val dataList = dataDic.parseJSONArray("data").toJSONList()
            model.setNewBulletinItemData(dataList)

            // Bulletins sit in the workbench list, so the adapter is told only while tab 0 is
            // showing.
            if (titleView != null && titleView!!.selectedIndex == 0) {
                listAdapter?.updateModel(model)
            }
        }
    }

    internal fun loadTodaySchude(model: WorkbenchItemPlainModel){
        val dialog = WaitDialog(this.context, "")
        dialog.show()

        // The dialog and model go to todaySchudeHandler, so that handler is what must dismiss the
        // dialog.
        ModuleHelper.getModule(this.context!!, "schedule", todaySchudeHandler(this,dialog,model))
    }
    /**
     * 加载简单数据项 (今日必做, 工作简报, 自定义)
     */
    internal fun loadPlainItemData(model: WorkbenchItemPlainModel, isInit: Boolean = false) {
        // TODAY_SCHUDE shares the custom-agency URL with CUSTOM_AGENCY.
        val url = when (model.dataType) {
            WorkbenchItemPlainModel.DataType.TODAY_DO -> UrlHelper.workbenchDoTodayUrl
            WorkbenchItemPlainModel.DataType.WORK_BRIEF -> UrlHelper.workbenchWorkbriefUrl
            WorkbenchItemPlainModel.DataType.CUSTOM_AGENCY -> UrlHelper.workbenchCustomAgencyUrl
            WorkbenchItemPlainModel.DataType.TODAY_SCHUDE ->UrlHelper.workbenchCustomAgencyUrl
        }

        // A mutable copy is made so adding searchCondition does not change the model's own
        // parameters.
        val params = model.searchParameters.toMutableMap()

        // 非必传项目
        if (model.searchConditions.isNotEmpty()) {
            params.put("searchCondition", model.searchConditions.toString())
        }

        val dialog = if (isInit) {
            null
        } else {
            WaitDialog.showProgressDialog(this.context, "")
        }

        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, dataDic ->

            dialog?.dismiss()

            if (!isSuccess || !dataDic.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
                return@requestOfBgThreadPost
            }

            var moduleList = dataDic.parseJSONArray("data").toJSONList()
            // The response also becomes the module menu list, and the cast requires the fragment
            // to be hosted by MainActivity, or it throws.
            ModuleHelper.menuList = moduleList
            (activity as MainActivity).updateWorkData()
            // Each data type writes its own field, and the adapter reads the field that matches
            // the model.
            when (model.dataType) {
                WorkbenchItemPlainModel.DataType.TODAY_DO -> model.todayDoItemData = moduleList
                WorkbenchItemPlainModel.DataType.WORK_BRIEF -> model.workBriefItemData = moduleList
                WorkbenchItemPlainModel.DataType.CUSTOM_AGENCY -> model.customAgencyItemData = moduleList
                WorkbenchItemPlainModel.DataType.TODAY_SCHUDE -> model.todaySchudeItemData = moduleList
            }

            if (titleView != null && titleView!!.selectedIndex == 0) {
                listAdapter?.updateModel(model)
            }
        }
    }

    /**
     * 加载占比数据项 (月度统计, 自定义统计)
     */
    internal fun loadProportionItemData(model: WorkbenchItemProportionModel, isInit: Boolean = false) {
        val url = when (model.dataType) {
            WorkbenchItemProportionModel.DataType.MONTH_STAT -> UrlHelper.workbenchMonthStatUrl
            WorkbenchItemProportionModel.DataType.CUSTOM_STAT -> UrlHelper.workbenchCustomAgencyUrl
        }

        // Unlike the plain loader, the model's parameter map is passed to the request as it is.
        val params = model.searchParameters

        val dialog = if (isInit) {
            null
        } else {
            WaitDialog.showProgressDialog(this.context, "")
        }

        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, dataDic ->

            if (dialog != null) {
                dialog.dismiss()
            }


            if (!isSuccess || !dataDic.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
                return@requestOfBgThreadPost
            }

            val dataList = dataDic.parseJSONArray("data").toJSONList()
            when (model.dataType) {
                WorkbenchItemProportionModel.DataType.MONTH_STAT -> model.setMonthStatItemData(dataList)
                WorkbenchItemProportionModel.DataType.CUSTOM_STAT -> model.setCustomStatItemData(dataList)
            }

            if (titleView != null && titleView!!.selectedIndex == 0) {
                listAdapter?.updateModel(model)
            }
        }


        // The department filter is fetched alongside the data, and only while the model has no
        // filter conditions yet.
        if (model.filterConditionList.isEmpty()) {
            loadDeptData(proportionFilterHandler(model))
        }
    }

    /**
     * 加载 折线图 数据项
     */
    internal fun loadLineChartItemData(model: WorkbenchItemLineChartModel, isInit: Boolean = false) {
        val url = UrlHelper.workbenchSaleTrendUrl
        val params = model.searchParameters


        val dialog = if (isInit) {
            null
        } else {
            WaitDialog.showProgressDialog(this.context, "")
        }

        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, dataDic ->

            dialog?.dismiss()


            if (!isSuccess || !dataDic.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
                return@requestOfBgThreadPost
            }

            val dataList = dataDic.parseJSONArray("data").toJSONList()
            model.saleTrendNodeData = dataList

            if (titleView != null && titleView!!.selectedIndex == 1) {
                listAdapter?.updateModel(model)
            }
        }


        // 刷新 筛选条件
        if (model.filterConditionList.isEmpty()) {
            // Filter conditions are requested only once, while the list is still empty.
            loadDeptData(lineChartFilterHandler(model))
        }
    }

    /**
     * 加载 柱状图 数据项
     */
    internal fun loadBarChartItemData(model: WorkbenchItemBarChartModel, isInit: Boolean = false) {
        val url = when (model.dataType) {
            WorkbenchItemBarChartModel.DataType.AIM_PERFORMANCE -> UrlHelper.workbenchAimPrefUrl
            WorkbenchItemBarChartModel.DataType.CUSTOM_RANKING -> UrlHelper.workbenchCustomAgencyUrl
        }
        val params = model.searchParameters


        val dialog = if (isInit) {
            null
        } else {
            WaitDialog.showProgressDialog(this.context, "")
        }

        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, dataDic ->

            dialog?.dismiss()

            if (!isSuccess || !dataDic.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
                return@requestOfBgThreadPost
            }

            when (model.dataType) {
                WorkbenchItemBarChartModel.DataType.AIM_PERFORMANCE -> {
                    // Aim performance is read from the top-level aimPerformance key, not from
                    // data.
                    model.aimPerformanceBarData = dataDic.parseJSONObject("aimPerformance")
                }
                WorkbenchItemBarChartModel.DataType.CUSTOM_RANKING -> {
                    val itemList = dataDic.parseJSONArray("data").toJSONList()
                    // An empty data array keeps whatever ranking data the model held before.
                    if (itemList.size > 0) {
                        val firstItem = itemList[0]
                        model.customRankingPerformanceBarData = firstItem.parseJSONArray("moduleData").toJSONList()
                    }
                }
            }

            if (titleView != null && titleView!!.selectedIndex == 1) {
                listAdapter?.updateModel(model)
            }
        }
    }

    /**
     * 加载 gagueChart(dashBoard)
     */
    internal fun loadGaugesChartItemData(model: WorkbenchItemGaguesChartModel, isInit: Boolean = false) {
        // A model with no portal details sends no request and shows no dialog.
        if (model.userPortalDetail.size == 0) {
            return
        }

        val url = UrlHelper.workbenchGaugesUrl
        val params = model.searchParameters


        val dialog = if (isInit) {
            null
        } else {
            WaitDialog.showProgressDialog(this.context, "")
        }

        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, dataDic ->

            dialog?.dismiss()

            if (!isSuccess || !dataDic.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
                return@requestOfBgThreadPost
            }

            // The rate, the aim value and the result value are all read from the same data object
            // into the gauge model.
            model.value = dataDic.parseJSONObject("data").parseDouble("rate")
            model.mubiao = dataDic.parseJSONObject("data").parseDouble("saleAimValue")
            model.wancheng = dataDic.parseJSONObject("data").parseDouble("resultVal")

            if (titleView != null && titleView!!.selectedIndex == 1) {
                listAdapter?.updateModel(model)
            }
        }
    }

    /**
     * 加载 funnelChart slaChanceCHart saleChanceMoneyChart
     */
    internal fun loadFunnelChartItemData(model: WorkbenchItemFunnelChartModel, isInit: Boolean = false) {
        val url = UrlHelper.workbenchChaStaUrl
        val params = model.searchParameters


        val dialog = if (isInit) {
            null
        } else {
            WaitDialog.showProgressDialog(this.context, "")
        }

        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, dataDic ->

            dialog?.dismiss()

            if (!isSuccess || !dataDic.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSomethingLoadFailure(model.titleModel.title))
                return@requestOfBgThreadPost
            }

            val dataList = dataDic.parseJSONArray("data.seriesObj").toJSONList()
            model.chanceStatItemData = dataList

            if (titleView != null && titleView!!.selectedIndex == 1) {
                listAdapter?.updateModel(model)
            }
        }

        if (model.filterConditionList.isEmpty()) {
            // Count statistics get an empty filter list without a request; other types fetch the
            // chance fields.
            if (model.dataType == WorkbenchItemFunnelChartModel.DataType.CHANCE_NUM_STAT) {
                // 数量统计时不加载筛选字段
                model.chanceStatFilterConditions = emptyList()
            } else {
                loadChanceStatFields(funnelChanceFilterHandler(model))
            }
        }
    }

    /**
     * The chance-field cache is filled by the first response, and an empty response is not kept as
     * cached, so the next call requests again.
     */
    private var chanceFieldList = listOf<JSONObject>()
    private fun loadChanceStatFields(response: (List<JSONObject>) -> Unit) {
        if (!chanceFieldList.isEmpty()) {
            response(chanceFieldList)
            return
        }

        // The callback ignores isSuccess and caches whatever the data array parses to.
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.workbenchChaStaFieldUrl, mapOf("moduleId" to "sale_chance")) { isSuccess, dataDic ->
            chanceFieldList = dataDic.parseJSONArray("data").toJSONList()
            response(chanceFieldList)
        }
    }

    private var deptList = listOf<WorkbenchDeptModel>()
    /**
     * Calls made before the first response arrives each send their own request, since the cache is
     * still empty.
     */
    internal fun loadDeptData(response: (List<WorkbenchDeptModel>) -> Unit) {
        if (!deptList.isEmpty()) {
            response(deptList)
            return
        }

        HttpRequestHelper.requestOfBgThreadPostAndAryResponse(UrlHelper.workbenchDeptUrl, null) { isSuccess, dataList ->
            val itemList = dataList.toJSONList()
            deptList = this.parseDeptList(itemList)
            response(deptList)
        }
    }

    /**
     * Flattens the department tree depth-first with each parent before its children. Example: A
     * with children B (child C) and D gives A, B, C, D.
     */
    private fun parseDeptList(dataList: List<JSONObject>): List<WorkbenchDeptModel> {
        val retList = arrayListOf<WorkbenchDeptModel>()

        dataList.forEach {
            val title = it.parseString("text")
            val id = it.parseString("id")

            retList.add(WorkbenchDeptModel(title, id))

            val leaf = it.parseBoolean("leaf")
            // Only nodes whose leaf flag is false have their children array walked.
            if (!leaf) {
                val childrenDataList = it.parseJSONArray("children").toJSONList()
                retList.addAll(parseDeptList(childrenDataList))
            }
        }

        return retList
    }

    private fun initListView() {

    }

    /**
     * An inner class, so it can reach listModel and loadTodaySchude on the fragment.
     */
    inner class SchudeChangeReceiver: BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Schedule reloads only for this action and only once a schedule model is known.
            if(intent?.action == "SCHUDE_CHANGE" &&listModel !=null){
                loadTodaySchude(listModel!!)
            }
        }
    }
}
