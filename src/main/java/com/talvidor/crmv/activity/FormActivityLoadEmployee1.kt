/*
 * Sets fieldModel.fieldValue to the employee record from a successful reply, but only when exactly
 * one employee matched. Zero or several matches, or a failed request, leave the field unchanged.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONObject

internal class FormActivityLoadEmployee1(private val fieldModel: FormFieldViewModel) : (Boolean, JSONObject) -> Unit {
    override fun invoke(ok: Boolean, data: JSONObject) {
        if (ok && data.parseBoolean("success")) {
            val empList = data.parseJSONArray("data").toJSONList()
            if (empList.size == 1)
                fieldModel.fieldValue = empList[0]
        }
    }
}
