/*
 * Copies one formula result into a detail row, skipping results equal to the string "undefined" so
 * the row keeps its prior value.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.putAny
import org.json.JSONObject

internal class FormActivityFieldOfCalculateDetailFormulaValue2(private val item: JSONObject) : (String, String) -> Unit {
    override fun invoke(fieldName: String, fieldValue: String) {
        if (fieldValue != "undefined")
            item.putAny(fieldName, fieldValue)
    }
}
