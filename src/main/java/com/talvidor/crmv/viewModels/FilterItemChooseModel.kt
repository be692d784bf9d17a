package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.CacheDataDictHelper
import org.json.JSONObject

/**
 * A filter item whose value is picked from options ("options" [{text,value}], else the cached
 * dictionary "dataDictId"). The constructor picks the kind: (field) single or several values of a
 * select field, (field, Int) multi-select field, (field, Float) yes/no toggle, (field, Long) marks,
 * (field, Boolean) a radio list where picking one option drops the others.
 */
class FilterItemChooseModel private constructor(val field: JSONObject, override val dataType: FilterItemDataType, private val isRadio: Boolean) : FilterItemData {
    override val title: String = field.parseString("label")
    override val name: String = field.parseString("name")
    val optionList: List<FilterItemOption> =
            (if (dataType == FilterItemDataType.TOGGLE) listOf(JSONObject().put("text", "是").put("value", "true"), JSONObject().put("text", "否").put("value", "false"))
            else field.parseOptJSONArray("options")?.toJSONList()
                    ?: CacheDataDictHelper.getCacheDataDict(field.parseString("dataDictId"))?.optionList ?: emptyList())
                    .map { FilterItemOption(it.parseString("value"), it.parseString("text")) }

    constructor(field: JSONObject) : this(field, FilterItemDataType.CHOOSE, false)
    constructor(field: JSONObject, multi: Int) : this(field, FilterItemDataType.MULTI_CHOOSE, false)
    constructor(field: JSONObject, toggle: Float) : this(field, FilterItemDataType.TOGGLE, true)
    constructor(field: JSONObject, mark: Long) : this(field, FilterItemDataType.MARK, false)
    constructor(field: JSONObject, radio: Boolean) : this(field, FilterItemDataType.CHOOSE, radio)

    private val selectedValues get() = optionList.filter { it.selected }.map { it.value }

    /**
     * Marks give the list of picked values. Others give {searchFieldName, searchFieldOperation
     * "eq" for one value, "in" with comma-joined values for several, searchFieldValue, dbType};
     * null when nothing is picked.
     */
    override val searchCondition: Any?
        get() {
            val values = selectedValues
            if (dataType == FilterItemDataType.MARK) return values
            if (values.isEmpty()) return null
            val dbType = field.parseString("dbType").ifEmpty { if (dataType == FilterItemDataType.TOGGLE) "java.lang.Boolean" else "java.lang.String" }
            return JSONObject().put("searchFieldName", name).put("searchFieldOperation", if (values.size == 1) "eq" else "in")
                    .put("searchFieldValue", values.joinToString(",")).put("dbType", dbType)
        }

    override fun getSearchCondition1(): List<Any> = listOf()

    override fun selectOption(index: Int, isSelected: Boolean) {
        if (isSelected && isRadio) emptySelectedOptions()
        optionList.getOrNull(index)?.selected = isSelected
    }

    override fun emptySelectedOptions() = optionList.forEach { it.selected = false }

    override fun copy(): FilterItemData = FilterItemChooseModel(field, dataType, isRadio).also { c ->
        optionList.forEachIndexed { i, o -> c.optionList[i].selected = o.selected }
    }
}
