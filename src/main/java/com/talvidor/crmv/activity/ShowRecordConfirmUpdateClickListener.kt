/*
 * Sends the request for a confirmed record operation when its view is clicked. onClick picks the
 * endpoint from operation.operationId, builds an ordered parameter map from the activity's current
 * record, shows a wait dialog and posts the map. It passes itself to
 * ShowRecordConfirmUpdateCallback so the callback can read the activity and operation when the
 * reply arrives.
 */
package com.talvidor.crmv.activity

import android.view.View

import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog

class ShowRecordConfirmUpdateClickListener(val activity: ShowRecordActivity, val operation: OperationModel) : View.OnClickListener {

    override fun onClick(v: View?) {
        val url: String
        
        // Operations other than fetch, refuseTask and receiveTask use the operation's own
        // submitUrl, falling back to the module's update URL when it is empty.
        when (operation.operationId) {
            "fetch" -> {
                url = UrlHelper.customerFetchUrl
            }
            
            "refuseTask" -> url = UrlHelper.refuseTaskUrl(activity.moduleId)

            "receiveTask" -> url = UrlHelper.receiveTaskUrl(activity.moduleId)

            else -> if (operation.submitUrl.isEmpty()) {
                url = UrlHelper.updateRecordUrl(activity.moduleId)
            } else {
                url = UrlHelper.getNormalUrl(operation.submitUrl)
            }
        }

        val paramMap = LinkedHashMap<String, Any?>()

        val id = activity.recordData.parseString("id")

        if (operation.operationId != "fetch") {
            paramMap["id"] = id //记录id
            paramMap["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
            if (activity.enterMenuText.isNotEmpty()) {
                paramMap["menuText"] = activity.enterMenuText
            }
            paramMap["operationId"] = operation.id //当前操作id
            // Added last, so a field parameter with the same key as an entry above replaces it.
            paramMap.putAll(operation.parseUpdateFieldParameters())
        } else {
            paramMap["moduleId"] = "public_customer"
            // The id is wrapped without quotes, so id 42 is sent as [42].
            paramMap["customers"] = "[" + id + "]"
        }

        val waitDialog = WaitDialog.showProgressDialog(activity, "")

        HttpRequestHelper.requestOfBgThreadPost(url, paramMap, ShowRecordConfirmUpdateCallback(this, waitDialog))
    }


}
