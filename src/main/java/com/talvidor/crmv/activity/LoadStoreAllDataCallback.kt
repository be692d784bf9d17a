/*
 * Handles the reply to a request for unread items. It closes the wait dialog, then reports a
 * failed or empty reply as a message. Otherwise it asks the user to confirm and hands the fetched
 * list and the operation back to the activity for a batch mark-as-read.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

internal class LoadStoreAllDataCallback(
    private val activity: ListActivity2,
    private val hud: WaitDialog,
    private val operation: OperationModel
): ((Boolean, JSONObject) -> Unit) {

    operator override fun invoke(isSuccess: Boolean, rsp: JSONObject) {
        // The dialog is dismissed before any branch, so it closes on failure and empty replies
        // too.
        hud.dismiss()

        // A reply fails only when the transport failed or "success" parses to exactly false, and
        // the server's "msg" is shown.
        if(!isSuccess || false.equals(rsp.parseBoolean("success"))) {
            return Global.showMessage(rsp.parseString("msg"))
        }

        val dataArray = rsp.parseJSONArray("data")
        val readedIdList = dataArray.toJSONList().toMutableList()

        if(readedIdList.isEmpty()) {
            return Global.showMessage("未拉取到未读消息")
        }

        val sureAlert = AlertDialog(activity).builder()
        sureAlert.setTitle("提醒")
        sureAlert.setMsg("您确定要全部置为已读吗？")
        sureAlert.setNegativeButton("取消") {}
        sureAlert.setPositiveButton("确定") {
            // The list captured here is the one built from this reply, not refetched when the user
            // confirms.
            activity.batchOperationToReadMethod(operation, readedIdList)
        }
        sureAlert.show()
    }

}
