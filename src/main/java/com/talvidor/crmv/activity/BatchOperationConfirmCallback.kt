package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * Result of a batch confirm operation: on success the list reloads, else the server's "msg" (or a
 * generic failure text) is shown.
 */
class BatchOperationConfirmCallback(private val outer: BatchOperationConfirmClickListener, private val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {
    override fun invoke(success: Boolean, json: JSONObject) {
        waitDialog.dismiss()
        if (success && json.parseBoolean("success")) {
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            outer.listActivity.listRefreshLayout?.autoRefresh()
        } else {
            val str = json.parseString("msg")
            Global.showMessage(if (str.isEmpty()) LanguagesHelper.errorOperationFailure else str)
        }
    }
}
