/*
 * Handles the reply to the request sent by ShowRecordConfirmUpdateClickListener. On failure it
 * shows the server's msg, or a generic failure text when msg is empty. On success, a receiveTask
 * or refuseTask operation closes the screen with RESULT_OK, while any other operation reloads the
 * form in place.
 */
package com.talvidor.crmv.activity

import android.app.Activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

class ShowRecordConfirmUpdateCallback(val owner: ShowRecordConfirmUpdateClickListener, val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {

    override fun invoke(isSuccess: Boolean, response: JSONObject) {
        // Dismissed before branching so the dialog closes on both outcomes.
        waitDialog.dismiss()
        if (!isSuccess || !response.parseBoolean("success")) {
            val errMsg = response.parseString("msg")
            Global.showMessage(if (errMsg.isEmpty()) LanguagesHelper.errorOperationFailure else errMsg)
        } else {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)

            if (listOf("receiveTask", "refuseTask").contains(owner.operation.operationId)) {
                owner.activity.setResult(Activity.RESULT_OK)
                owner.activity.finish()
            } else {
                owner.activity.loadFormValues()
            }
        }
    }
}
