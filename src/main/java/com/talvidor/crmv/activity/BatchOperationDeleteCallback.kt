/*
 * Handles the server reply to a batch delete. The wait dialog and the batch view close whatever
 * the outcome. The user then sees either the success and failure counts or the server's message.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class BatchOperationDeleteCallback(private val outer: BatchOperationDeleteClickListener, private val waitDialog: WaitDialog) : ((Boolean, JSONObject) -> Unit) {
    override fun invoke(success: Boolean, json: JSONObject) {
        waitDialog.dismiss()
        outer.listActivity.closeBatchOperationView()
        if (success && json.parseBoolean("success")) {
            val failTotal = json.parseInt("failNum")
            // Successes are the selected count minus failNum; for example, 10 records with failNum
            // 3 reports 7 deleted and 3 failed.
            Global.showMessage("本次成功删除" + (this.outer.records.size - failTotal).toString() + "条记录，失败" + failTotal.toString() + "条记录")
            this.outer.listActivity.listRefreshLayout?.autoRefresh()
        } else {
            val str = json.parseString("msg")
            // An empty msg falls back to the generic delete-failure text.
            Global.showMessage(if (str.isEmpty()) LanguagesHelper.errorDeleteFailure else str)
        }
    }
}
