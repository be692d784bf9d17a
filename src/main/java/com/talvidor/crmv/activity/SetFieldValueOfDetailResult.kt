/*
 * Completion callback for loading detail rows: it closes the wait dialog, stores the returned
 * "data" array in both the field and the activity's formValues, then counts the task as finished.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseJSONArray
import org.json.JSONObject

internal class SetFieldValueOfDetailResult(
    private val outer: SetFieldValueOfDetail
) : ((Boolean, JSONObject) -> Unit) {

    override fun invoke(success: Boolean, result: JSONObject) {
        outer.waitDialog.dismiss()
        if (success) {
            val array = result.parseJSONArray("data")
            outer.activity.setFieldValue(outer.model, array)
            // The array is also put into formValues under the field name, so the submitted values
            // match what is displayed.
            outer.activity.formValues.put(outer.model.fieldModel.name, array)
        }
        // The task counter drops on both success and failure, so the activity's huifu always runs
        // once per finished request.
        outer.activity.taskNum = outer.activity.taskNum - 1
        outer.activity.huifu()
    }

}
