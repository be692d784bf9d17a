package com.talvidor.crmv.activity

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.RelativeLayout
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.snail.swipemenulistview.SwipeMenuCreator
import com.snail.swipemenulistview.SwipeMenuItem
import com.snail.swipemenulistview.SwipeMenuListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.adapter.ListListAdapter
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.dataModels.StoreModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.OperationHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.views.BatchOperationView
import com.talvidor.crmv.views.ListEmptyView
import com.talvidor.crmv.views.ListListHeaderView
import com.talvidor.crmv.views.ListMyPickHeaderView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

// This file shows part of the ListActivity2 class: loading the store data from SQLite and from the
// server, refreshing the list and its left swipe menu, and building the operation list.
// Used here, declared in other parts:
//   private fun getSearchParameters(): Map<String, Any>
//   private fun getPxi(dpValue: Float): Int
class ListActivity2 : Activity() {

    private var listView: SwipeMenuListView? = null
    var listRefreshLayout: SmartRefreshLayout? = null

    var viewModel: ViewModel? = null
    var menuModel: MenuModel? = null
    var moduleModel: ModuleModel? = null

    var moduleId = ""
    var viewId = ""

    private var emptyView: ListEmptyView? = null

    private var isMyPick: Boolean = false
    private var myPickHeaderView: ListMyPickHeaderView? = null
    private var listHeaderView: ListListHeaderView? = null
    private var batchOperationView: BatchOperationView? = null

    private var enterUrl: String = ""

    private var enterSelectValues = listOf<String>()
    private var selectType: Int = 0
    private var enterPerigonItemModel: PerigonItemModel? = null

    val storeModel = StoreModel()
    private var listAdapter: ListListAdapter? = null
    private var operationList: List<OperationModel> = listOf()
    private var currentOperation: OperationModel? = null

    private var page = 1
    private val selectedRowsSet: MutableSet<Int> = mutableSetOf()
    private val qualifiedRowsSet: MutableSet<Int> = mutableSetOf()
    private var filterOperationIds: List<String> = listOf()

    private var showContentSet: MutableSet<Int> = mutableSetOf()
    /**
     * Records which row indexes are expanded so refreshList can restore them.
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
        var url = enterUrl

        // URL order: enterUrl first, then the view's recordsUrl, then the module's default record
        // URL.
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
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->

            if (page == 1) {
                listRefreshLayout?.finishRefresh()
            } else {
                listRefreshLayout?.finishLoadMore()
            }

            if (success && data.parseBoolean("success")) {
                if (page == 1) {
                    storeModel.setStoreData(data)
                    emptyView?.visibility = if (storeModel.dataList.size > 0) View.GONE else View.VISIBLE

                    //  当为我的拾取列表时且没数据时，需要把缺省图往上移
                    if (isMyPick && storeModel.dataList.size == 0) {
                        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                        // Moves the empty view down by 177 dp, converted to pixels.
                        params.topMargin = DeviceHelper.getPixel(this, 177f)
                        emptyView?.layoutParams = params
                    }
                } else {
                    storeModel.addStoreData(data)
                }

                // Load more is turned off once every row the total reports has been loaded.
                if (storeModel.total <= storeModel.dataList.size) {
                    listRefreshLayout?.setEnableLoadMore(false)
                }

                if (page == 1 && isMyPick) {
                    // The header gets the server's "total" on the first page only.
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

        // Unlike loadStoreData, a non-empty recordsUrl replaces enterUrl even when enterUrl is
        // set.
        viewModel?.let {
            if (!it.recordsUrl.isNullOrEmpty()) {
                url = UrlHelper.getNormalUrl(it.recordsUrl ?: "")
            }
        }

        if (url.isEmpty()) {
            url = UrlHelper.getRecordUrl(moduleId)
        }
        // Paging keys are removed and limit -1 with isPage false is sent, so the request is not
        // split into pages.
        val parameters = getSearchParameters().toMutableMap()
        parameters.remove("page")
        parameters.remove("start")
        parameters.put("limit", -1)
        parameters.put("isPage", false)

        // The wait dialog and the operation go to the callback.
        val dialog = WaitDialog.showProgressDialog(this, null)
        HttpRequestHelper.requestOfBgThreadPost(url, parameters, loasStoreAllDataCallback(this, dialog, operationModel))
    }

    private fun loadStoreDataFormSqliteSearch(key: String) {
        SQLManger.initCreateTable(this)
        // Single quotes are doubled so the key stays inside the string literal
        val sql = "select *from ${viewModel!!.viewId!!.toLowerCase()} where key like '%${key.replace("'", "''")}%'"

        val items = SQLManger.readRecordsList(this, sql)

        var total = "0"
        var summaryList: List<JSONObject> = listOf()

        if (items.size > 0) {
            // Here the total is the number of matched rows, not a stored total.
            total = items.size.toString()
            summaryList = items[0].get("summary")?.toJSONArray()?.toJSONList() ?: listOf()
        }


        var dataList = mutableListOf<JSONObject>()
        for (itemDictionary in items) {
            val itemData = itemDictionary.get("data")?.toJSONObject() ?: JSONObject()
            dataList.add(itemData)
        }
        // 刷新UI
        storeModel.setStoreData1(dataList, total, summaryList)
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
        // Pages hold 10 rows, newest id first; the offset is (page - 1) * 10, so page 3 reads rows
        // 21 to 30.
        val sql = "SELECT * FROM $tableName ORDER BY id DESC LIMIT ${(page - 1)*10},10"
        val items = SQLManger.readRecordsList(this, sql)


        if (page == 1) {
            listRefreshLayout?.finishRefresh()
        } else {
            listRefreshLayout?.finishLoadMore()
        }

        var total = "0"
        var summaryList: List<JSONObject> = listOf()
        if (items.size > 0) {
            // The total comes from the first row's "total" column, or an empty string when that
            // column is missing.
            total = items.get(0).get("total") ?: ""
            summaryList = items[0].get("summary")?.toJSONArray()?.toJSONList() ?: listOf()
        }

        var dataList = mutableListOf<JSONObject>()
        for (itemDictionary in items) {

            val itemData = itemDictionary.get("data")?.toJSONObject() ?: JSONObject()
            // Each item keeps its SQLite row id as "sql_id", or 0 when the row has no id.
            itemData.put("sql_id", itemDictionary.get("id")?.toInt() ?: 0)
            dataList.add(itemData)
        }


        // 刷新UI

        if (page == 1) {

            // The raw rows are kept next to the parsed data; later pages append to both.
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


        if (storeModel.total <= storeModel.dataList.size) {
            listRefreshLayout?.setEnableLoadMore(false)
        }

        refreshList()

    }

    fun refreshList() {

        var modelList = mutableListOf<ListListItemModel>()
        val fieldSet = viewModel?.fieldSet ?: listOf()
        for ((index, obj) in storeModel.dataList.withIndex()) {

            val itemModel: ListListItemModel =
            if (moduleId == "notify") {
                ListListItemModel(obj,true)
            } else {
                    ListListItemModel(moduleId, fieldSet, obj)
                }


            // Rows whose id was passed in as selected start selected and are counted in
            // qualifiedRowsSet.
            if (enterSelectValues.contains(obj.parseString("id"))) {
                itemModel.isSelected = true
                qualifiedRowsSet.add(index)
            }

            val imgUrlDic = viewModel?.calculateRowColor(obj)
            if (imgUrlDic != null && imgUrlDic.isNotEmpty()) {
                // The color value must be an Int and the url a String, or the cast throws.
                itemModel.rowColor = imgUrlDic["color"] as Int
                itemModel.imageUrl = imgUrlDic["url"] as String
            }

            if (selectType == 2) {
                itemModel.isCheck = true
            }

            // Selection and expanded state are keyed by row index, so they survive rebuilding the
            // models on load more.
            if (selectedRowsSet.contains(index)) {
                itemModel.isSelected = true
            }

            if (showContentSet.contains(index)) {
                itemModel.isShowContent = true
            }
            itemModel.isLogoHidden = viewModel?.isLogoHidden ?: false

            modelList.add(itemModel)
        }
        if (selectType == 2) {
            // With no current operation this returns before the adapter and the swipe menu are
            // refreshed.
            currentOperation ?: return
            batchOperationView?.setTitleText(
                    text = currentOperation!!.text + "（" + qualifiedRowsSet.size.toString() + "）")
        }

        // Page 1 builds a new adapter; later pages only swap in the longer model list.
        if (page == 1) {
            val summarycount = storeModel.total
            listHeaderView?.setSummary(summarycount.toString(), storeModel.summaryList, moduleModel)

            val listViewType = viewModel?.viewStyle ?: ViewModel.ListViewStyle.THREE_ITEM

            listAdapter = ListListAdapter(this, listViewType, modelList)
            // Only the FOUR_ITEM style can expand rows, so only it gets the show-content handler.
            if (listViewType == ViewModel.ListViewStyle.FOUR_ITEM) {
                listAdapter?.bindItemShowContent(itemShowContentHandler)
            }
            listView?.adapter = listAdapter
        } else {
            listAdapter?.updateModelList(modelList)
        }

        refreshLeftSwipeMenu()
    }

    private fun refreshLeftSwipeMenu() {
        val allOpeartionList = moduleModel?.operationList ?: listOf()
        val operationModelList = allOpeartionList

        val creator = SwipeMenuCreator { menu ->
            // 根据data定制 左滑列表、
            val data = storeModel.dataList.getOrNull(menu.viewType) ?: JSONObject()
            val items = OperationHelper.getLeftSwipeOperations(operationModelList, data, filterOperationIds)

            for (i in 0 until items.size) {
                val (_, operation) = items[i]

                val deleteItem = SwipeMenuItem(this)
                // The id comes from the first value of the pair, which tells the click handler
                // which operation was chosen.
                deleteItem.id = items[i].first
                if (operation.operationId == "delete") {
                    // Delete is always red; other items alternate grey at even positions and
                    // orange at odd ones.
                    deleteItem.background = ColorDrawable(Color.rgb(0xFF, 0x32, 0x33)) // 0xFF3233
                } else {
                    deleteItem.background =
                            if (i % 2 == 0) ColorDrawable(Color.rgb(0xC0, 0xC0, 0xC5)) // 0xC0C0C5
                            else ColorDrawable(Color.rgb(0xFF, 0x92, 0x27)) // 0xFF9227
                }
                // 80 dp wide, converted to pixels.
                deleteItem.width = getPxi(80f)
                deleteItem.title = operation.text
                deleteItem.titleColor = Color.WHITE
                deleteItem.titleSize = getPxi(16f)
                menu.addMenuItem(deleteItem)

            }
        }
        listView?.setMenuCreator(creator)
    }

    private fun getOperationList(): List<OperationModel> {
        // With no module model this returns an empty list and filterOperationIds is left
        // unchanged.
        val operationList = moduleModel?.operationList ?: return listOf()

        var commonOperationIds: MutableList<String> = mutableListOf()
        val oIds = viewModel?.operationIds ?: listOf<String>()
        val oIds1 = menuModel?.operationIds ?: listOf<String>()
        val oIds2 = enterPerigonItemModel?.operationIds ?: listOf<String>()

        // Menu operation ids take priority over view ids.
        if (oIds1.isNotEmpty()) {
            commonOperationIds = oIds1.toMutableList()
        } else if (oIds.isNotEmpty()) {
            commonOperationIds = oIds.toMutableList()
        }

        // Entry ids narrow the set by intersection, or stand alone when no set was found; menu [a,
        // b, c] with entry [b, d] gives [b].
        if (oIds2.isNotEmpty()) {
            if (commonOperationIds.isEmpty()) {
                commonOperationIds = oIds2.toMutableList()
            } else {
                commonOperationIds.retainAll(oIds2)
            }
        }
        filterOperationIds = commonOperationIds

        // In my-pick mode the list is the fixed my-pick operations followed by any kept ids
        // containing "pick".
        if (isMyPick) {
            val operationIds = filterOperationIds.filter {
                it.contains("pick")
            }.toMutableList()
            val operationIds1 = OperationHelper.getMyPickOperationList().toMutableList()
            operationIds.forEach {
                operationIds1.add(it)
            }
            filterOperationIds = operationIds1.toList()
        }


        return OperationHelper.getListOperations(viewId, operationList, filterOperationIds)
    }



}
