/*
 * Holds a single-value text filter built from a field's JSON description and turns the entered
 * value into one search condition. Callers fill valueText, or valueJSON for the employee module,
 * then read searchCondition. searchCondition is null when there is nothing to search, and
 * getSearchCondition1 always returns an empty list here.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject

import org.json.JSONObject

class FilterItemTextModel : FilterItemData {
    override val dataType: FilterItemDataType = FilterItemDataType.TEXT
    override val title: String
    override val name: String
    val moduleId: String
    var valueText: String = ""
    var valueJSON: JSONObject? = null
    val selectedOptions = mutableListOf<FilterItemOption>()

    override val searchCondition: Any?
        get() {
            var fieldName = name
            var value = valueText
            var operator = "ilike"
            var dbTypeValue = "java.lang.String"

            // Employee filters match by id. A name "owner.name" becomes "owner.id", with an eq
            // match on the id taken from valueJSON as a Long, instead of an ilike match on
            // valueText.
            if (moduleId == "employee") {
                val fieldNameArray = fieldName.split(".")
                fieldName = "${fieldNameArray.first()}.id"
                value = valueJSON?.parseString("id") ?: ""
                operator = "eq"
                dbTypeValue = "java.lang.Long"
            }

            // An empty value gives no condition at all, including an employee filter whose
            // valueJSON is null or has no id.
            if (value.isNotEmpty()) {
                // JSONObject.quote escapes the value, so quotes or backslashes typed by the user
                // keep the JSON valid.
                return ("{\"searchFieldName\": \"$fieldName\", \"searchFieldOperation\": \"$operator\", " +
                        "\"searchFieldValue\": ${JSONObject.quote(value)}, " +
                        "\"dbType\": \"$dbTypeValue\"}").toJSONObject()
            } else return null

        }

    override fun getSearchCondition1(): List<Any> {
        return arrayListOf()
    }

    constructor(field: JSONObject) {
        this.title = field.parseString("label")
        this.name = field.parseString("name")
        this.moduleId = field.parseString("moduleId")
    }

    private constructor(title: String, name: String, moduleId: String, valueText: String, valueJSON: JSONObject?) {
        this.title = title
        this.name = name
        this.moduleId = moduleId
        this.valueText = valueText
        this.valueJSON = valueJSON
    }

    override fun selectOption(index: Int, isSelected: Boolean) {

    }

    override fun emptySelectedOptions() {

    }

    override fun copy(): FilterItemData {
        return FilterItemTextModel(title, name, moduleId, valueText, valueJSON?.clone())
    }

}
