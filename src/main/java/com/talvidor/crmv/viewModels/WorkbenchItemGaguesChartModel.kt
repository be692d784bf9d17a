/*
 * Builds a gauges-chart workbench item from a JSON config. It turns the userPortalDetail entries
 * into a preselected select-field filter and seeds default search parameters from the first
 * option. setGaugesFilterCondition and setGaugesDateFilterCondition then append department and
 * date filters. Each of them copies filterConditionList into a new list, appends, and reassigns
 * it, so calling either one twice adds a duplicate filter.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class WorkbenchItemGaguesChartModel(data: JSONObject, override val index: Int) : WorkbenchItemBaseModel() {
    val userPortal = data.parseString("userPortal")
    val isEnableDeptSearch = data.parseBoolean("isEnableDeptSearch")
    val isEnableDateSearch = data.parseBoolean("isEnableDateSearch")


    override val style: WorkbenchItemStyle = WorkbenchItemStyle.GAUGES_CHART

    val itemList = mutableListOf<ItemModel>()
    data class ItemModel(val title: String, val value: Double)
    val userPortalDetail = data.parseJSONArray("userPortalDetail").toJSONList()
    val titleModel: WorkbenchItemTitleModel
    var filterConditionList: List<FilterItemData>
        private set
    var value = 0.0
    var mubiao = 0.0
    var wancheng = 0.0
    var searchConditions: List<Any> = listOf()
    var searchParameters: Map<String, Any> = emptyMap()
    var chartDescription = ""

    fun setGaugesFilterCondition(deptModelList: List<WorkbenchDeptModel>) {
        val conditionList = mutableListOf<FilterItemData>()
        conditionList.addAll(filterConditionList)

        // Each department becomes an option with its name as text and its id as value. An empty
        // department list gives a select field with no options.
        val searchDept = FilterItemChooseModel("""{"label":"${LanguagesHelper.searchDept}","name":"searchDept","xtype":"selectField","options":${deptModelList.map { """{"text":"${it.name}","value":"${it.id}"}""".toJSONObject() }.toJSONArray()}}""".toJSONObject(), true)
        conditionList.add(searchDept)

        filterConditionList = conditionList
    }

    fun setGaugesDateFilterCondition() {
        val conditionList = mutableListOf<FilterItemData>()
        conditionList.addAll(filterConditionList)

        // When date search is disabled, the list is reassigned with the same contents.
        if (this.isEnableDateSearch) {
            val statDate = FilterItemChooseModel("""{"label":"时间","name":"statDate","options":${("""[{"text":"${LanguagesHelper.searchThisYear}","value":"THIS_MONTH"},{"text":"${LanguagesHelper.searchLastYear}","value":"THIS_YEAR"},{"text":"${LanguagesHelper.searchLastSjd}","value":"LAST_QUARTER"},{"text":"${LanguagesHelper.searchLastBjd}","value":"THIS_QUARTER"},{"text":"${LanguagesHelper.searchLastXjd}","value":"NEXT_QUARTER"},""" + """{"text":"${LanguagesHelper.searchLastMonth}","value":"LAST_MONTH"},{"text":"${LanguagesHelper.searchLastYear}","value":"LAST_YEAR"}]""").toJSONArray()}}""".toJSONObject(), true)
            // The first option in the array starts out selected.
            statDate.selectOption(0, true)
            conditionList.add(statDate)
        }

        filterConditionList = conditionList
    }

    enum class DataType {
        AIM_PERFORMANCE,
        CUSTOM_RANKING //自定义排行
    }

    init {
        val conditionList = mutableListOf<FilterItemData>()

        val searchList = mutableListOf<JSONObject>()
        // Each object adds one option per key/value pair, with the key as text and the value as
        // value. For example, {"a":"1","b":"2"} yields two options.
        this.userPortalDetail.forEach {
            it.toMap().forEach { (key, value) ->
                "{\"text\":\"${key}\",\"value\":\"${value}\"}".toJSONObject().also { option ->
                    searchList.add(option)
                }
            }
        }
        FilterItemChooseModel("""{"label":"查询统计","name":"userPortalDetail","xtype":"selectField","options":${searchList.toJSONArray()}}""".toJSONObject(), true).apply {
            // The first portal option starts out selected. This matches the default
            // userPortalDetail value put into searchParameters below.
            selectOption(0, true)
            conditionList.add(this)
        }

        val xtype = data.parseString("xtype")
        val title = data.parseString("title")


        titleModel = WorkbenchItemTitleModel(title, R.mipmap.workbench_aimperf_title, false, true)

        // With no options, searchParameters stays an empty map. Otherwise the defaults use the
        // first option's value, department "root" and statDate "THIS_YEAR".
        if (searchList.size > 0) {
            searchParameters = mapOf(
                "userPortalDetail" to searchList[0].parseString("value"),
                "searchDept" to "root",
                "statDate" to "THIS_YEAR",
                "startDate" to "",
                "endDate" to "",
                "searchOwner" to ""
            )
        }

        // This must be assigned here, because both filter setters read it before appending.
        filterConditionList = conditionList
    }
}
