package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * 工作台 目标业绩(aimPerformance: 目标/完成两根柱) 与自定义排行(customerUserPortalStatisticCharts:
 * moduleData [{name, value}])。
 */
class WorkbenchItemBarChartModel(val record: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    override val style = WorkbenchItemStyle.BAR_CHART
    val dataType = if (record.parseString("xtype") == "aimPerformance") DataType.AIM_PERFORMANCE else DataType.CUSTOM_RANKING
    val userPortal: String = record.parseString("userPortal")
    val titleModel = WorkbenchItemTitleModel(record.parseString("title"), R.mipmap.workbench_aimperf_title, false, true)
    val chartDescription: String = record.parseString("description")
    var filterConditionList: List<FilterItemData> = listOf()
    var searchParameters: Map<String, Any> = if (dataType == DataType.CUSTOM_RANKING) mapOf("userPortal" to userPortal) else mapOf()
    val itemList = mutableListOf<ItemModel>()

    var aimPerformanceBarData: JSONObject = JSONObject()
        set(value) {
            field = value
            itemList.clear()
            itemList.add(ItemModel("目标", value.parseDouble("saleAimValue")))
            itemList.add(ItemModel("完成", value.parseDouble("resultVal")))
        }
    var customRankingPerformanceBarData: List<JSONObject> = listOf()
        set(value) {
            field = value
            itemList.clear()
            value.forEach { itemList.add(ItemModel(it.parseString("name"), it.parseDouble("value"))) }
        }

    enum class DataType { AIM_PERFORMANCE, CUSTOM_RANKING }

    data class ItemModel(val title: String, val value: Double)
}
