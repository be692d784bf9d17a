/*
 * Handles the end of a background request: it closes the wait dialog first. If the request
 * succeeded and the response has success true, it shows the success hint, sets RESULT_OK and
 * finishes the activity. Otherwise it shows the server's msg, or the generic failure text when
 * that is empty.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class OperationResultHandler(private val activity: AuditTaskActivity, private val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {
    override fun invoke(isSuccess: Boolean, responseJson: JSONObject) {
        waitDialog.dismiss()
        if (isSuccess && responseJson.parseBoolean("success")) {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } else {
            val message = responseJson.parseString("msg")
            Global.showMessage(when {
                message.isEmpty() -> LanguagesHelper.errorOperationFailure
                else -> message
            })
        }
    }
}
