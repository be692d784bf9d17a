/*
 * Sends the request for a confirmed batch operation on several records. The operation id picks
 * both the endpoint and the shape of the parameters. Customer fetch and task claim send the bare
 * id list. Any other operation posts to its own submit URL, or to the module's update URL when it
 * has none. That request carries the ids as a JSON-array string plus the module, menu and
 * update-field values. A wait dialog opens just before the background POST and is passed to
 * BatchOperationConfirmCallback.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class BatchOperationConfirmClickListener(val listActivity: ListActivity2, private val operation: OperationModel, private val records: List<JSONObject>) : View.OnClickListener {
    override fun onClick(v: View?) {
        var url = when(operation.operationId){
            "fetch" -> UrlHelper.customerFetchUrl
            "claimTask" -> UrlHelper.myTaskWFClaimTasksUrl
            else -> if(operation.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(listActivity.moduleId) else UrlHelper.getNormalUrl(operation.submitUrl)
        }
        val parameters = linkedMapOf<String, Any?>()
        // Each record's "id" is read as a string; "fetch" and "claimTask" send this list object
        // itself.
        val ids = records.mapTo(ArrayList()){ it.parseString("id") }
        when (operation.operationId) {
            "fetch" -> {
                parameters.put("moduleId", "public_customer")
                parameters.put("customers", ids)
            }
            "claimTask" -> {
                parameters.put("taskIds", ids)
            }
            else -> {
                // Unlike the two task and customer cases, the generic endpoint receives the ids
                // serialized into one JSON-array string.
                parameters.put("ids", ids.toJSONArray().toString())
                parameters.put("moduleId", ModuleHelper.getUnderLineModuleId(listActivity.moduleId))
                parameters.put("menuText", listActivity.menuModel?.title ?: "")
                parameters.put("operationId", operation.id)
                parameters.putAll(operation.parseUpdateFieldParameters())
            }
        }
        val waitDialog = WaitDialog.showProgressDialog(listActivity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters, BatchOperationConfirmCallback(this, waitDialog))
    }
}
