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

/**
 * Confirm of the batch delete prompt: deletes the selected records (base/baseDelete with their ids
 * as a JSON array string); BatchOperationDeleteCallback reports the result.
 */
class BatchOperationDeleteClickListener(val listActivity: ListActivity2, val records: List<JSONObject>, private val operation: OperationModel) : View.OnClickListener {
    override fun onClick(v: View?) {
        val parameters = linkedMapOf<String, Any?>()
        parameters["ids"] = records.map { it.parseString("id") }.toJSONArray().toString()
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(listActivity.moduleId)
        parameters["menuText"] = listActivity.menuModel?.title ?: ""
        parameters["operationId"] = operation.id
        val waitDialog = WaitDialog.showProgressDialog(listActivity, "")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.baseDeleteUrl, parameters, BatchOperationDeleteCallback(this, waitDialog))
    }
}
