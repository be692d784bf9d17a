package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ParametersHelper
import org.json.JSONObject

/**
 * 工作台 今日必做(agency)、工作简报(workBrief)、自定义待办(customUserPortalAgency)、今日日程：
 * a grid of counts, or for 今日日程 a list of today's schedules.
 */
class WorkbenchItemPlainModel(val record: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    val title: String = record.parseString("title")
    val dataType: DataType = when {
        title == "今日日程" -> DataType.TODAY_SCHUDE
        record.parseString("xtype") == "workBrief" -> DataType.WORK_BRIEF
        record.parseString("xtype") == "customUserPortalAgency" -> DataType.CUSTOM_AGENCY
        else -> DataType.TODAY_DO
    }
    override val style: WorkbenchItemStyle = if (dataType == DataType.TODAY_SCHUDE) WorkbenchItemStyle.LIST else WorkbenchItemStyle.PLAIN
    val userPortal: String = record.parseString("userPortal")
    // 工作简报、自定义待办可按时间筛选
    var filterConditionList: List<FilterItemData>? = when (dataType) {
        DataType.WORK_BRIEF -> listOf(FilterItemDateRangeModel(JSONObject().put("label", LanguagesHelper.searchTimeRange).put("name", "dateCreated")))
        DataType.CUSTOM_AGENCY -> listOf(FilterItemDateRangeModel(JSONObject().put("label", LanguagesHelper.searchTimeRange).put("name", "statDate")))
        else -> null
    }
    val titleModel = WorkbenchItemTitleModel(title, R.mipmap.workbench_dotoday_title, true, filterConditionList != null, isMore = dataType == DataType.TODAY_SCHUDE)
    var searchConditions: List<*> = listOf<Any>()
    var searchParameters: Map<String, Any?> = if (dataType == DataType.CUSTOM_AGENCY) mapOf("userPortal" to userPortal) else mapOf()
    val itemList = mutableListOf<ItemModel>()

    var todayDoItemData: List<JSONObject>
        get() = itemList.map { it.record }
        set(value) = setItems(value)
    var workBriefItemData: List<JSONObject>
        get() = itemList.map { it.record }
        set(value) = setItems(value)
    var customAgencyItemData: List<JSONObject>
        get() = itemList.map { it.record }
        set(value) = setItems(value)
    var todaySchudeItemData: List<JSONObject>
        get() = itemList.map { it.record }
        set(value) = setItems(value)

    private fun setItems(dataList: List<JSONObject>) {
        itemList.clear()
        dataList.forEach { itemList.add(ItemModel(it, this)) }
    }

    enum class DataType { TODAY_DO, WORK_BRIEF, CUSTOM_AGENCY, TODAY_SCHUDE }

    /**
     * One count of the region. Custom items read mid, val, title, detailId and statSearchCond;
     * the others moduleId, size, name and their own searchCondition (the one the count was taken
     * with), else the region's filter. searchParameter/searchCondition are the list filter the
     * item opens with, so the list holds the records the number counts.
     */
    class ItemModel(val record: JSONObject, owner: WorkbenchItemPlainModel) {
        private val isCustom = owner.dataType == DataType.CUSTOM_AGENCY
        val moduleId: String = record.parseString(if (isCustom) "mid" else "moduleId")
        val number: String = record.parseString(if (isCustom) "val" else "size")
        val title: String = record.parseString(if (isCustom) "title" else "name")
        val itemId: String = if (isCustom) record.parseString("detailId") else ""
        val searchParameter: Map<String, Any?>? = owner.searchParameters.toMutableMap().apply {
            if (isCustom) { remove("userPortal"); put("userPortalDetailId", itemId) }
        }
        val searchCondition: List<Any?>? =
                if (isCustom) ParametersHelper.parseSearchConditions(record.parseString("statSearchCond"))
                else record.parseJSONArray("searchCondition").toJSONList().ifEmpty { owner.searchConditions.toList() }
    }
}
