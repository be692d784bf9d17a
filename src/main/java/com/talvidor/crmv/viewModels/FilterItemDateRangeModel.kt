package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A date filter: a period option (today, this week, …) or, with the last option "CUSTOM"
 * (index 14), the picked start and end dates.
 */
class FilterItemDateRangeModel(val field: JSONObject) : FilterItemData {
    override val dataType = FilterItemDataType.DATE_RANGE
    override val title: String = field.parseString("label")
    override val name: String = field.parseString("name")
    var startDate: Date? = null
    var endDate: Date? = null
    val optionList: List<FilterItemOption> = listOf(
            "TODAY" to LanguagesHelper.searchToday, "YESTERDAY" to LanguagesHelper.searchYesterday, "TOMORROW" to "明天",
            "THIS_WEEK" to LanguagesHelper.searchThisWeek, "LAST_WEEK" to LanguagesHelper.searchLastWeek, "NEXT_WEEK" to "下周",
            "THIS_MONTH" to LanguagesHelper.searchThisMonth, "LAST_MONTH" to LanguagesHelper.searchLastMonth, "NEXT_MONTH" to "下月",
            "THIS_QUARTER" to LanguagesHelper.searchLastBjd, "LAST_QUARTER" to LanguagesHelper.searchLastSjd, "NEXT_QUARTER" to LanguagesHelper.searchLastXjd,
            "THIS_YEAR" to LanguagesHelper.searchThisYear, "LAST_YEAR" to LanguagesHelper.searchLastYear, "CUSTOM" to "自定义"
    ).map { FilterItemOption(it.first, it.second) }

    /**
     * {searchFieldName, searchFieldOperation "ilike", searchFieldValue = the period or "CUSTOM",
     * startDateFieldValue/endDateFieldValue "yyyy-MM-dd HH:mm:ss" for CUSTOM, dbType java.util.Date};
     * null when no period is picked, or CUSTOM has no date.
     */
    override val searchCondition: Any?
        get() {
            val value = optionList.firstOrNull { it.selected }?.value ?: return null
            val json = JSONObject().put("searchFieldName", name).put("searchFieldOperation", "ilike")
                    .put("searchFieldValue", value).put("dbType", "java.util.Date")
            if (value == "CUSTOM") {
                if (startDate == null && endDate == null) return null
                val f = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                json.put("startDateFieldValue", startDate?.let { f.format(it) + " 00:00:00" } ?: "")
                json.put("endDateFieldValue", endDate?.let { f.format(it) + " 23:59:59" } ?: "")
            }
            return json
        }

    override fun getSearchCondition1(): List<Any> = listOf()

    override fun selectOption(index: Int, isSelected: Boolean) {
        optionList.getOrNull(index)?.selected = isSelected
        if (index != optionList.size - 1) { startDate = null; endDate = null }
    }

    override fun emptySelectedOptions() = optionList.forEach { it.selected = false }

    override fun copy(): FilterItemData = FilterItemDateRangeModel(field).also { c ->
        optionList.forEachIndexed { i, o -> c.optionList[i].selected = o.selected }
        c.startDate = startDate; c.endDate = endDate
    }
}
