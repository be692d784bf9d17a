/*
 * Writes one summary formula result into the form field named fieldName through the activity,
 * ignoring results equal to the string "undefined".
 */
package com.talvidor.crmv.activity

internal class FormActivityFieldOfCalculateDetailFormulaValue3Callback(private val parent: FormActivityFieldOfCalculateDetailFormulaValue3) : (String, String) -> Unit {
    override fun invoke(fieldName: String, fieldValue: String) {
        if (fieldValue != "undefined") {
            parent.activity.setFieldValue(fieldName, fieldValue)
        }
    }
}
