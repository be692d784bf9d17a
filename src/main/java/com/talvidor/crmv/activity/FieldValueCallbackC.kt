/*
 * Same behaviour as the other field-value callbacks: on success the JSON result is stored on the
 * view model, and on failure nothing happens.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONObject

internal class FieldValueCallbackC(private val model: FormFieldViewModel) : ((Boolean, JSONObject) -> Unit) {

    override fun invoke(success: Boolean, result: JSONObject) {
        if (success) {
            model.setFieldValue(result)
        }
    }

}
