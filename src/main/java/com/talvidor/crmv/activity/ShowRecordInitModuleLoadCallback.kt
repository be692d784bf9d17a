/*
 * Handles the reply to the load by record id started from ShowRecordInitModuleHandler. On failure
 * it shows msg or a generic failure text; on success it reports success and reloads the form.
 * Unlike the other callbacks, it has no wait dialog to close.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString

import org.json.JSONObject

class ShowRecordInitModuleLoadCallback(val activity: ShowRecordActivity) : (Boolean, JSONObject) -> Unit {

    override fun invoke(isSuccess: Boolean, response: JSONObject) {
        if (!isSuccess || !response.parseBoolean("success")) {
            val errMsg = response.parseString("msg")
            Global.showMessage(if (errMsg.isEmpty()) LanguagesHelper.errorOperationFailure else errMsg)
        } else {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            activity.loadFormValues()
        }
    }
}
