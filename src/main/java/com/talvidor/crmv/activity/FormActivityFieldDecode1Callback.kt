/*
 * Handles the reply to the repair_task lookup, first dismissing the wait dialog. On a reply whose
 * success flag is true, the first matched record becomes the field's extendValue, and the entered
 * value becomes both value and showString. With no match, extendValue is cleared and a message is
 * shown. Any other reply only shows a message, and the ok flag is not read.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class FormActivityFieldDecode1Callback(private val parent: FormActivityFieldDecode1,
                                                private val waitDialog: WaitDialog,
                                                private val model: FormFieldViewModel,
                                                private val value: Any) : (Boolean, JSONObject) -> Unit {
    override fun invoke(ok: Boolean, data: JSONObject) {
        waitDialog.dismiss()
        if (data.parseBoolean("success")) {
            val list = data.parseJSONArray("data").toJSONList().toMutableList()
            if (list.size > 0) {
                // Only list[0] is kept, so any further matches are dropped.
                model.extendValue = list[0]
                model.value = value.toString()
                model.showString = value.toString()
            } else {
                model.extendValue = null
                model.value = value.toString()
                model.showString = value.toString()

                Global.showMessage("未查询到此工单号")
            }
        } else {
            Global.showMessage("请求异常")
        }
        // The refresh runs on every path, so the list redraws whether or not the model changed.
        parent.activity.listAdapter?.notifyDataSetChanged()
    }
}
