/*
 * Holds a numeric range filter built from a field's JSON description and turns its minimum and
 * maximum bounds into search conditions. The field JSON supplies title, name, module and an
 * optional dbType. Callers then set minNum and maxNum and read getSearchCondition1, which yields
 * zero, one or two conditions. searchCondition always returns null here, so the range reaches a
 * search only through the list form.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject

import org.json.JSONObject

class FilterItemNumberModel : FilterItemData {
    override val dataType: FilterItemDataType = FilterItemDataType.NUM
    override val title: String
    override val name: String
    val moduleId: String
    var valueJSON: JSONObject? = null
    /**
     * Default used when the field JSON has no non-empty dbType; it is written into each condition.
     */
    var dbType: String = "java.lang.Double"
    var field: JSONObject? = null

    var maxNum: String? = null
    var isMax: Boolean = false
    var minNum: String? = null
    var isMin: Boolean = false

    override val searchCondition: Any?
        get() {
            return null
        }

    /**
     * Each non-empty bound becomes one JSON condition, ge for the minimum and le for the maximum.
     * With minNum "10" and maxNum empty, the list holds only the ge condition with value "10".
     */
    override fun getSearchCondition1(): List<Any> {
        val condition: ArrayList<Any> = arrayListOf()

        if (minNum.isNullOrEmpty().not()) {
            val minCondition = "{\"searchFieldName\": \"$name\", \"searchFieldOperation\": \"ge\", " +
                    "\"searchFieldValue\": \"$minNum\", " +
                    "\"dbType\": \"$dbType\"}"
            condition.add(minCondition.toJSONObject())
        }

        if (maxNum.isNullOrEmpty().not()) {
            val maxCondition = "{\"searchFieldName\": \"$name\", \"searchFieldOperation\": \"le\", " +
                    "\"searchFieldValue\": \"$maxNum\", " +
                    "\"dbType\": \"$dbType\"}"
            condition.add(maxCondition.toJSONObject())
        }

        return condition

    }

    constructor(field: JSONObject) {
        this.field = field
        field.parseString("dbType")?.let {
            if (it.isNotEmpty()) dbType = it
        }
        this.title = field.parseString("label")
        this.name = field.parseString("name")
        this.moduleId = field.parseString("moduleId")
    }

    private constructor(title: String, name: String, moduleId: String, valueJSON: JSONObject?) {

        this.title = title
        this.name = name
        this.moduleId = moduleId
        this.valueJSON = valueJSON
    }

    override fun selectOption(index: Int, isSelected: Boolean) {

    }

    override fun emptySelectedOptions() {
        // These are empty strings rather than null, so getSearchCondition1 then returns an empty
        // list.
        minNum = ""
        maxNum = ""
    }

    override fun copy(): FilterItemData {
        return FilterItemNumberModel(title, name, moduleId, valueJSON?.clone())
    }

}
