/*
 * Sends the request for a confirmed swipe operation on one record. The operation id chooses the
 * endpoint and how the record id is packed. Task receive and refuse use module-specific URLs,
 * while claim, unclaim and fetch use fixed URLs. Any other operation posts to its submit URL, or
 * to the module update URL with module, menu and update-field values. A wait dialog is shown and
 * then passed with this listener to LeftSwipeConfirmCallback.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class LeftSwipeConfirmClickListener(val listActivity: ListActivity2, private val operation: OperationModel, private val record: JSONObject) : View.OnClickListener {
    override fun onClick(v: View?) {
        var url = when(operation.operationId){
            "receiveTask" -> UrlHelper.receiveTaskUrl(listActivity.moduleId)
            "refuseTask" -> UrlHelper.refuseTaskUrl(listActivity.moduleId)
            "claimTask" -> UrlHelper.myTaskWFClaimTasksUrl
            "fetch" -> UrlHelper.customerFetchUrl
            "cancleClaimTask" -> UrlHelper.myTaskWFUnClaimTasksUrl
            else -> if(operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(listActivity.moduleId) else UrlHelper.getNormalUrl(operation.submitUrl)
        }
        val parameters = linkedMapOf<String, Any?>()
        val id = record.parseString("id")
        when (operation.operationId) {
            "cancleClaimTask" -> {
                // Here the id is sent as a plain string, not wrapped in brackets.
                parameters.put("taskIds", id)
            }
            "fetch" -> {
                parameters.put("moduleId", "public_customer")
                // The id is wrapped by hand into array text; for id 42 the value becomes "[42]",
                // with no quotes around the id.
                parameters.put("customers", "["+id+"]")
            }
            "claimTask" -> {
                parameters.put("taskIds", "["+id+"]")
            }
            else -> {
                // The single record goes under "id", where the batch listener sends a JSON array
                // under "ids".
                parameters.put("id", id)
                parameters.put("moduleId", ModuleHelper.getUnderLineModuleId(listActivity.moduleId))
                parameters.put("menuText", listActivity.menuModel?.title ?: "")
                parameters.put("operationId", operation.id)
                parameters.putAll(operation.parseUpdateFieldParameters())
            }
        }
        val waitDialog = WaitDialog.showProgressDialog(listActivity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters, LeftSwipeConfirmCallback(this, waitDialog))
    }
}
