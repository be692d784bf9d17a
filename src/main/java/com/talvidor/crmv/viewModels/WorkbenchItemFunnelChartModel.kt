package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * 工作台 销售漏斗：按阶段的机会数量(saleChanceRankingChart)或金额(saleChanceMoneyRankingChart)。
 * Data is base/statisticFunnelRanking's data.seriesObj [{name, value, id}].
 */
class WorkbenchItemFunnelChartModel(val record: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    override val style = WorkbenchItemStyle.FUNNEL_CHART
    val dataType = if (record.parseString("xtype") == "saleChanceMoneyRankingChart") DataType.CHANCE_MONEY_STAT else DataType.CHANCE_NUM_STAT
    val titleModel = WorkbenchItemTitleModel(record.parseString("title"), R.mipmap.workbench_custom_stat, false, dataType == DataType.CHANCE_MONEY_STAT)
    var filterConditionList: List<FilterItemData> = listOf()
    var searchParameters: Map<String, Any> = mapOf("moduleId" to "sale_chance", "groupField" to "followPhase")
    val itemList = mutableListOf<ItemModel>()

    var chanceStatItemData: List<JSONObject>
        get() = itemList.map { it.record }
        set(value) { itemList.clear(); value.forEach { itemList.add(ItemModel(it)) } }

    /**
     * The money fields of sale_chance (userField/moduleDoubleFieldList [{name, label}]) become one
     * "statField" choice with the first field picked.
     */
    var chanceStatFilterConditions: List<JSONObject> = listOf()
        set(value) {
            field = value
            filterConditionList = if (value.isEmpty()) listOf() else listOf(FilterItemChooseModel(JSONObject().put("label", "统计字段").put("name", "statField")
                    .put("options", org.json.JSONArray(value.map { JSONObject().put("text", it.parseString("label")).put("value", it.parseString("name")) })), true)
                    .apply { selectOption(0, true) })
        }

    enum class DataType { CHANCE_NUM_STAT, CHANCE_MONEY_STAT }

    class ItemModel(val record: JSONObject) {
        val title: String = record.parseString("name")
        val value: Double = record.parseDouble("value")
        val realValue: Double = value
        val itemId: String = record.parseString("id")
    }
}
