package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONObject

/**
 * Rows pulled for the target detail field of one pullDetail entry (detail): the detail view's
 * formulas are run on them with the form values, then they become the field's value.
 */
internal class PullDetailCallback(
    private val activity: FormActivity,
    private val detail: JSONObject,
    private val targetVm: FormFieldViewModel,
    private val values: JSONObject) : (Boolean, List<JSONObject>) -> Unit {

    override fun invoke(success: Boolean, list: List<JSONObject>) {
        if (!success || list.isEmpty()) return
        FieldHelper.pullDetailOfFormuleCalculate(activity, list, values, targetVm.fieldModel) {
            activity.setFieldValue(targetVm, it.toJSONArray())
        }
    }
}
