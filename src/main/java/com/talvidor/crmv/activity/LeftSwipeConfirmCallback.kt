/*
 * Handles the server reply to a single-record swipe operation. After dismissing the wait dialog,
 * it reports success and refreshes the list. On failure it shows the server's msg, or a generic
 * failure text when msg is empty.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class LeftSwipeConfirmCallback(private val outer: LeftSwipeConfirmClickListener, private val waitDialog: WaitDialog) : ((Boolean, JSONObject) -> Unit) {
    override fun invoke(success: Boolean, json: JSONObject) {
        waitDialog.dismiss()
        // Both the transport flag and the body's "success" field must be true to count as success.
        if(success && json.parseBoolean("success")){
            Global.showMessage(LanguagesHelper.hintOperationSuccess)
            outer.listActivity.listRefreshLayout?.autoRefresh()
        }else{
            val str = json.parseString("msg")
            Global.showMessage(if(str.isEmpty()) LanguagesHelper.errorOperationFailure else str)
        }
    }
}
