/*
 * Handles the reply to a location submission on ShowRecordActivity. It closes the wait dialog
 * first. When the request fails or success is false, it shows the server's msg, or a generic
 * failure text if msg is empty. Otherwise it shows a success hint and reloads the form values.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

class ShowRecordSubmitLocationCallback(val activity: ShowRecordActivity, val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {

    override fun invoke(isSuccess: Boolean, response: JSONObject) {
        waitDialog.dismiss()
        if (!isSuccess || !response.parseBoolean("success")) {
            val errMsg = response.parseString("msg")
            Global.showMessage(if (errMsg.isEmpty()) LanguagesHelper.errorOperationFailure else errMsg)
            return
        }

        Global.showMessage(LanguagesHelper.hintOperationSuccess)
        activity.loadFormValues()
    }
}
