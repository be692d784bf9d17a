/*
 * Looks up the repair_task record whose decode equals a field's newly entered value. It closes the
 * field's quick edit, shows a wait dialog and posts a search to the record URL. The reply goes to
 * FormActivityFieldDecode1Callback together with the dialog, the model and the raw value; the
 * callback closes the dialog and fills the field.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class FormActivityFieldDecode1(val activity: FormActivity) : (FormFieldViewModel, Any) -> Unit {
    override fun invoke(model: FormFieldViewModel, value: Any) {
        activity.endFieldQuickEdit()

        val decode = value.toString()
        val url = UrlHelper.getRecordUrl("repair_task")
        val params = mutableMapOf<String, Any>()
        params["limit"] = -1
        params["dir"] = "DESC"
        params["module_id"] = "repair_task"
        params["moduleId"] = "repair_task"

        // JSONObject.quote escapes the value and wraps it in quotes, so an input like ab"c becomes
        // "ab\"c" and cannot break the condition's JSON.
        val searchCondition = "[{\"searchFieldName\":\"decode\", \"searchFieldOperation\":\"eq\", \"searchFieldValue\":" + JSONObject.quote(decode) + ",\"dbType\":\"java.lang.String\"}]"
        params["searchCondition"] = searchCondition
        val dialog = WaitDialog.showProgressDialog(activity, "加载工单数据。。。")

        HttpRequestHelper.requestOfPost(url, params, FormActivityFieldDecode1Callback(this ,dialog, model, value))
    }
}
