package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

/** 工作台 销售趋势(sale_trend_view)：saleTrend/index 的节点 [{name, value}] 画成折线。 */
class WorkbenchItemLineChartModel(val record: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    override val style = WorkbenchItemStyle.LINE_CHART
    val titleModel = WorkbenchItemTitleModel(record.parseString("title"), R.mipmap.workbench_aimperf_title, false, true, LanguagesHelper.searchThisYear)
    val chartDescription: String = record.parseString("description")
    var filterConditionList: List<FilterItemData> = listOf()
    var searchParameters: Map<String, Any> = mapOf("statDate" to "THIS_YEAR")
    val itemList = mutableListOf<ItemModel>()

    var saleTrendNodeData: List<JSONObject>
        get() = itemList.map { it.record }
        set(value) { itemList.clear(); value.forEach { itemList.add(ItemModel(it)) } }

    class ItemModel(val record: JSONObject) {
        val title: String = record.parseString("name")
        val value: Double = record.parseDouble("value")
    }
}
