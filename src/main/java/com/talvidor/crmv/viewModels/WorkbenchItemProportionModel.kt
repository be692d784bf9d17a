/*
 * Models one workbench card that shows either the month statistics or a custom statistic, picked
 * by the record's "xtype" value. The constructor fixes the kind, the default time range and the
 * header title, then seeds searchParameters. The set*FilterCondition methods later build the
 * time-range and department filters, and the set*ItemData methods rebuild itemList, deriving each
 * item's request data from the current searchParameters. Every assignment to searchParameters
 * recomputes the header's filter title from the matching time-range filter, so filterConditionList
 * must be set first for the title to follow. Items keep the parameters they were built with until
 * their item data is set again.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ParametersHelper
import org.json.JSONObject

/**
 * 工作台自定义统计、本月统计
 * 1.包含模块数据统计信息
 * 2.包含条件筛选项信息
 */
class WorkbenchItemProportionModel: WorkbenchItemBaseModel {
    val record: JSONObject
    override val style = WorkbenchItemStyle.PROPORTION
    override val index: Int
    val dataType: DataType
    val itemList = mutableListOf<ItemModel>()
    val titleModel: WorkbenchItemTitleModel
    /**
     * For month stats this is fixed to true. For custom stats it comes from "isEnableDeptSearch"
     * and decides whether setCustomStatFilterCondition adds a department filter; the month filter
     * set always adds one.
     */
    val existDeptFilter: Boolean
    /**
     * Default time-range value, used to preselect an option in setCustomStatFilterCondition. For
     * custom stats it is "statDate", or "THIS_MONTH" when that is empty.
     */
    val firstStatDate: String
    /**
     * Empty for month stats. For custom stats it is sent as the "userPortal" parameter, which each
     * item swaps for its own "userPortalDetailId".
     */
    val userPortal: String
    // 筛选条件
    var filterConditionList: List<FilterItemData>
    // 筛选条件
    var searchConditions: List<Any> = listOf()
    // 筛选参数
    var searchParameters: Map<String, Any> = mapOf()
        set(value) {
            // The field is stored before the title is parsed, because parseTitleOfSearchParameters
            // reads searchParameters back from this property.
            field = value
            // 更新选项按钮标题
            parseTitleOfSearchParameters()
        }

    /**
     * Every val is assigned in both branches. The closing searchParameters assignment runs the
     * setter, which returns early because filterConditionList was just set to an empty list, so
     * the title chosen here survives.
     */
    constructor(data: JSONObject, index: Int) {
        this.record = data
        this.index = index
        val dataTypeString = data.parseString("xtype")
        val title = data.parseString("title")
        if (dataTypeString == "monthStat") {
            dataType = DataType.MONTH_STAT
            userPortal = ""
            existDeptFilter = true
            firstStatDate = "THIS_MONTH"
            titleModel = WorkbenchItemTitleModel(
                title = title,
                icon = R.mipmap.workbench_month_stat,
                isRefresh = true,
                isFilter = true,
                filterTitle = LanguagesHelper.searchThisMonth
            )
            // This must come before the next line, because the searchParameters setter iterates
            // filterConditionList.
            filterConditionList = listOf()
            // "searchParam" is the key the month-stat title lookup and the item builders read the
            // time range from.
            searchParameters = mapOf("searchParam" to "THIS_MONTH", "empUpperAndLowerFields" to "employee")
        } else {
            dataType = DataType.CUSTOM_STAT
            userPortal = data.parseString("userPortal")
            existDeptFilter = data.parseBoolean("isEnableDeptSearch")
            val defaultQueryParameterString = data.parseString("statDate")
            // The check runs on the raw value. An empty "statDate" gives the title "筛选" while
            // firstStatDate falls back to "THIS_MONTH", and only an explicit "THIS_MONTH" gives
            // "本月".
            val filterTitle = if (defaultQueryParameterString != "THIS_MONTH") "筛选" else "本月"
            firstStatDate = defaultQueryParameterString.ifEmpty { "THIS_MONTH" }
            titleModel = WorkbenchItemTitleModel(
                title = title,
                icon = R.mipmap.workbench_custom_stat,
                isRefresh = true,
                isFilter = true,
                filterTitle = filterTitle
            )
            filterConditionList = listOf()
            // The filter list is still empty here, so the setter leaves the filter title chosen
            // above as it is.
            searchParameters = mapOf("userPortal" to userPortal, "statDate" to firstStatDate, "empUpperAndLowerFields" to "employee")
        }
    }

    /**
     * 设置本月统计的筛选条件集
     */
    fun setMonthStatFilterCondition(deptModelList: List<WorkbenchDeptModel>) {
        val conditions = mutableListOf<FilterItemData>()
        // 默认选中【本月】
        val timeRangeOptionList = mutableListOf<JSONObject>()
        // The order of these eleven options is relied on: selectOption indices 0–10 map to TODAY
        // through LAST_YEAR, and index 4 is THIS_MONTH.
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchToday}\",\"value\":\"TODAY\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchYesterday}\",\"value\":\"YESTERDAY\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchThisWeek}\",\"value\":\"THIS_WEEK\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastWeek}\",\"value\":\"LAST_WEEK\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchThisMonth}\",\"value\":\"THIS_MONTH\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastMonth}\",\"value\":\"LAST_MONTH\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastSjd}\",\"value\":\"LAST_QUARTER\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastBjd}\",\"value\":\"THIS_QUARTER\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastXjd}\",\"value\":\"NEXT_QUARTER\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchThisYear}\",\"value\":\"THIS_YEAR\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastYear}\",\"value\":\"LAST_YEAR\"}".toJSONObject())
        // The filter name "searchParam" matches the key in searchParameters and is the name
        // parseTitleOfSearchParameters looks for on month-stat cards.
        val timeRangeFilterItem = "{\"label\":\"${LanguagesHelper.searchTimeRange}\",\"name\":\"searchParam\",\"options\":${timeRangeOptionList.toJSONArray()}}".toJSONObject()
        val timeRangeFilterModel = FilterItemChooseModel(timeRangeFilterItem, true)
        // Preselects index 4, THIS_MONTH, matching the constructor's default searchParam.
        timeRangeFilterModel.selectOption(4, true)
        conditions.add(timeRangeFilterModel)
        // 部门
        val departmentOptionList = deptModelList.map { "{\"text\":${JSONObject.quote("${it.name}")},\"value\":${JSONObject.quote("${it.id}")}}".toJSONObject() }
        val departmentFilterItem = "{\"label\":\"${LanguagesHelper.searchDept}\",\"name\":\"deptId\",\"xtype\":\"selectField\",\"options\":${departmentOptionList.toJSONArray()}}".toJSONObject()
        val departmentFilterModel = FilterItemChooseModel(departmentFilterItem, true)
        // The month filter set always holds exactly two filters: time range first, then
        // department, even when deptModelList is empty.
        conditions.add(departmentFilterModel)
        // 设置筛选条件集
        this.filterConditionList = conditions
    }

    /**
     * 设置自定义统计的筛选条件集
     */
    fun setCustomStatFilterCondition(deptModelList: List<WorkbenchDeptModel>) {
        val conditions = mutableListOf<FilterItemData>()
        // 时间范围，按默认统计日期选中
        val timeRangeOptionList = mutableListOf<JSONObject>()
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchToday}\",\"value\":\"TODAY\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchYesterday}\",\"value\":\"YESTERDAY\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchThisWeek}\",\"value\":\"THIS_WEEK\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastWeek}\",\"value\":\"LAST_WEEK\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchThisMonth}\",\"value\":\"THIS_MONTH\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastMonth}\",\"value\":\"LAST_MONTH\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastSjd}\",\"value\":\"LAST_QUARTER\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastBjd}\",\"value\":\"THIS_QUARTER\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastXjd}\",\"value\":\"NEXT_QUARTER\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchThisYear}\",\"value\":\"THIS_YEAR\"}".toJSONObject())
        timeRangeOptionList.add("{\"text\":\"${LanguagesHelper.searchLastYear}\",\"value\":\"LAST_YEAR\"}".toJSONObject())
        // The name "statDate" is the custom-stat key in searchParameters and is the filter name
        // the title lookup matches for custom cards.
        val timeRangeFilterItem = "{\"label\":\"${LanguagesHelper.searchTimeRange}\",\"name\":\"statDate\",\"options\":${timeRangeOptionList.toJSONArray()}}".toJSONObject()
        val timeRangeFilterModel = FilterItemChooseModel(timeRangeFilterItem, true)
        // Maps firstStatDate to the index of the same value in the option list above. For example,
        // "LAST_QUARTER" selects index 6. A value not listed here leaves no option selected.
        when (firstStatDate) {
            "THIS_MONTH" -> timeRangeFilterModel.selectOption(4, true)
            "TODAY" -> timeRangeFilterModel.selectOption(0, true)
            "YESTERDAY" -> timeRangeFilterModel.selectOption(1, true)
            "THIS_WEEK" -> timeRangeFilterModel.selectOption(2, true)
            "LAST_WEEK" -> timeRangeFilterModel.selectOption(3, true)
            "LAST_MONTH" -> timeRangeFilterModel.selectOption(5, true)
            "LAST_QUARTER" -> timeRangeFilterModel.selectOption(6, true)
            "THIS_QUARTER" -> timeRangeFilterModel.selectOption(7, true)
            "NEXT_QUARTER" -> timeRangeFilterModel.selectOption(8, true)
            "THIS_YEAR" -> timeRangeFilterModel.selectOption(9, true)
            "LAST_YEAR" -> timeRangeFilterModel.selectOption(10, true)
        }
        conditions.add(timeRangeFilterModel)
        // 部门
        if (existDeptFilter) {
            val departmentOptionList = deptModelList.map { "{\"text\":${JSONObject.quote("${it.name}")},\"value\":${JSONObject.quote("${it.id}")}}".toJSONObject() }
            val departmentFilterItem = "{\"label\":\"${LanguagesHelper.searchDept}\",\"name\":\"deptId\",\"xtype\":\"selectField\",\"options\":${departmentOptionList.toJSONArray()}}".toJSONObject()
            val departmentFilterModel = FilterItemChooseModel(departmentFilterItem, true)
            conditions.add(departmentFilterModel)
        }
        // 设置筛选条件集
        this.filterConditionList = conditions
    }

    /**
     * 设置本月统计的内容数据
     */
    fun setMonthStatItemData(dataList: List<JSONObject>) {
        // Clearing first makes each call replace the items instead of appending, so repeated
        // refreshes never duplicate tiles.
        itemList.clear()
        dataList.forEach {
            // false selects the month-stat JSON keys in ItemModel. Both derived values are
            // computed from the card's searchParameters at this moment.
            val itemModel = ItemModel(it, false)
            // 筛选参数
            itemModel.searchParameter = itemModel.getMonthStatSearchParameter(searchParameters)
            // 筛选条件
            itemModel.searchCondition = itemModel.getMonthStatSearchCondition(searchParameters)
            itemList.add(itemModel)
        }
    }

    /**
     * 设置自定义统计的内容数据
     */
    fun setCustomStatItemData(dataList: List<JSONObject>) {
        itemList.clear()
        dataList.forEach {
            // Custom items get only searchParameter; their searchCondition stays null, and their
            // own statCondition comes from the record instead.
            val itemModel = ItemModel(it, true)
            // 筛选参数
            itemModel.searchParameter = itemModel.getCustomStatSearchParameter(searchParameters)
            itemList.add(itemModel)
        }
    }

    /**
     * Sets titleModel.filterTitle to the text of the option whose value equals
     * searchParameters["searchParam"] (month) or searchParameters["statDate"] (custom). Only a
     * filter with that same name is considered. Nothing
     * changes when the key is missing or empty, or when no such filter exists. Assigning
     * filterConditionList alone never calls this; the title follows the next searchParameters
     * assignment.
     */
    private fun parseTitleOfSearchParameters() {
        // Only the key belonging to this card's kind is read. A non-string value is turned into
        // text with toString.
        val timeRange = if (dataType === DataType.MONTH_STAT) { // 本月统计
            searchParameters["searchParam"]?.toString() ?: ""
        } else if (dataType === DataType.CUSTOM_STAT) { // 自定义统计
            searchParameters["statDate"]?.toString() ?: ""
        } else {
            ""
        }
        if (timeRange.isEmpty()) return
        // 查询条件：取第一个匹配项
        var timeRangeFilterModel: FilterItemData? = null
        for (filter in filterConditionList) {
            // Only the first filter whose name matches this card's kind is used, and later filters
            // with the same name are ignored.
            if ((dataType === DataType.MONTH_STAT && filter.name == "searchParam") || (dataType === DataType.CUSTOM_STAT && filter.name == "statDate")) {
                timeRangeFilterModel = filter
                break
            }
        }
        if (timeRangeFilterModel == null) return
        // 设置筛选项按钮标题
        var filterTitle = ""
        if (timeRangeFilterModel.dataType == FilterItemDataType.CHOOSE) {
            val chooseItem = timeRangeFilterModel as? FilterItemChooseModel
            // The loop does not stop at a match, so if several options share the value, the text
            // of the last one wins.
            for (option in chooseItem?.optionList ?: listOf()) {
                if (option.value == timeRange) {
                    filterTitle = option.text
                }
            }
        } else if (timeRangeFilterModel.dataType == FilterItemDataType.DATE_RANGE) {
            val dateRangeItem = timeRangeFilterModel as? FilterItemDateRangeModel
            for (option in dateRangeItem?.optionList ?: listOf()) {
                if (option.value == timeRange) {
                    filterTitle = option.text
                }
            }
        }

        // Falls back to the "this month" text when no option value matched timeRange, or when the
        // filter is neither CHOOSE nor DATE_RANGE.
        titleModel.filterTitle = if (filterTitle.isEmpty()) LanguagesHelper.searchThisMonth else filterTitle
    }

    enum class DataType {
        MONTH_STAT, CUSTOM_STAT
    }

    /**
     * One statistic tile. The constructor reads different JSON keys depending on whether the card
     * is a custom stat or a month stat. It also derives the search data used when the tile is
     * opened.
     */
    class ItemModel {
        val record: JSONObject
        val statCondition: List<Any>?
        val statDateField: String
        /** 模块 id */
        val moduleId: String
        /** 内容*/
        val number: String
        /** 标题 */
        val title: String
        /** 副标题 */
        val subtitle: String
        /** 上下浮箭头标记 */
        val isUp: Boolean
        // 筛选条件
        var searchCondition: List<Any>? = null
        // 筛选参数
        var searchParameter: Map<String, Any>? = null
        /** 明细 id */
        val itemId: String

        constructor(data: JSONObject, isCustomStat: Boolean) {
            this.record = data
            if (isCustomStat) {
                this.moduleId = data.parseString("mid")
                this.number = data.parseString("val")
                this.title = data.parseString("title")
                this.subtitle = data.parseString("proportion")
                // The flag is true only for the exact text "up_arrow"; any other or missing value
                // reads as down.
                this.isUp = data.parseString("upDown") == "up_arrow"
                this.itemId = data.parseString("detailId")
                // Custom items carry their own search conditions, parsed from the "statSearchCond"
                // string. Month items set this to null.
                this.statCondition = ParametersHelper.parseSearchConditions(data.parseString("statSearchCond"))
                this.statDateField = data.parseString("statDateField")
            } else {
                this.moduleId = data.parseString("moduleId")
                this.number = data.parseString("size")
                this.title = data.parseString("name")
                this.subtitle = data.parseString("proportion")
                this.isUp = data.parseString("upDown") == "up_arrow"
                // Month items have no detail id, so itemId is empty; only
                // getCustomStatSearchParameter reads it.
                this.itemId = ""
                this.statCondition = null
                this.statDateField = ""
            }
        }

        // 填充 本月统计 筛选条件
        fun getMonthStatSearchCondition(parameter: Map<String, Any>): List<Any> {
            var searchParam = ""
            // Takes the value stored under "searchParam"; when the key is absent, searchParam
            // stays empty.
            parameter.forEach { if (it.key == "searchParam") searchParam =it.value.toString() }
            val conditions = mutableListOf<Any>()
            // moduleId picks which date field the time range filters on. Any module not listed
            // filters on "dateCreated".
            when (moduleId) {
                "sale_chance" -> { // 销售机会
                    val content = "[{\"searchFieldName\":\"foreseeDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
                "pay_plan" -> { // 回款计划
                    val content = "[{\"searchFieldName\":\"payPlanDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
                "contract_order" -> { // 合同订单
                    val content = "[{\"searchFieldName\":\"signDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
                "customer_follow" -> { // 客户跟进录
                    val content = "[{\"searchFieldName\":\"startDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
                "finance_income" -> { // 收入单
                    val content = "[{\"searchFieldName\":\"flowDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
                "finance_expense" -> { // 支出单
                    val content = "[{\"searchFieldName\":\"flowDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
                "finance_invoice" -> { // 开票记录
                    // Invoice records add a second condition: "invoiceState" must equal "2", typed
                    // as Integer.
                    val content = "[{\"searchFieldName\":\"invoiceDate\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"},{\"searchFieldName\":\"invoiceState\",\"searchFieldOperation\":\"eq\",\"searchFieldValue\":\"2\",\"dbType\":\"java.util.Integer\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
                else -> {
                    val content = "[{\"searchFieldName\":\"dateCreated\",\"searchFieldOperation\":\"ilike\",\"searchFieldValue\":$searchParam,\"dbType\":\"java.util.Date\"}]"
                    conditions.addAll(content.toJSONArray().toJSONList())
                }
            }

            return conditions
        }

        // 填充 本月统计 筛选参数
        fun getMonthStatSearchParameter(parameter: Map<String, Any>): Map<String, Any> {
            // toMutableMap copies the map, so the edits below never change the card's shared
            // searchParameters.
            val searchParameter = parameter.toMutableMap()
            // 移除原有的【searchParam】
            searchParameter.remove("searchParam")
            // The time-range key is always dropped. Only these three modules put back a
            // "searchParam" marker with extra flags. For example,
            // {"searchParam":"THIS_MONTH","empUpperAndLowerFields":"employee"} for
            // "finance_income" becomes
            // {"empUpperAndLowerFields":"employee","taskType":1,"searchParam":"financeIncome"}.
            when(moduleId) {
                "fare_claims" -> searchParameter["searchParam"] = "monthStat"
                "finance_income" -> {
                    searchParameter["taskType"] = 1
                    searchParameter["searchParam"] = "financeIncome"
                }
                "finance_expense" -> {
                    searchParameter["searchParam"] = "financeExpense"
                    searchParameter["byself"] = true
                }
            }
            return searchParameter
        }

        // 填充 自定义统计 筛选参数
        fun getCustomStatSearchParameter(parameter: Map<String, Any>): Map<String, Any> {
            // Works on a copy as well. For example,
            // {"userPortal":"p","statDate":"TODAY","empUpperAndLowerFields":"employee"} becomes
            // {"statDate":"TODAY","empUpperAndLowerFields":"employee","userPortalDetailId":itemId},
            // which narrows the request from the portal to this item's detail.
            val searchParameter = parameter.toMutableMap()
            // 移除原有的【userPortal】
            searchParameter.remove("userPortal")
            // 添加【userPortalDetailId】
            searchParameter["userPortalDetailId"] = itemId
            return searchParameter
        }
    }
}
