/*
 * Wraps one field's JSON as a FieldModel and keeps a display string in step with the value
 * assigned to it. Assigning value recomputes showString for select and select-list fields and
 * leaves it untouched for all other types.
 */
package com.talvidor.crmv.viewModels

import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.FieldHelper

import org.json.JSONObject

class OutsideRecordFieldModel(data: JSONObject, val index: Int) {
    val fieldModel: FieldModel = FieldModel(data)
    var showString: String = ""
        private set
    var value: Any? = null
        set(value) {
            field = value
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_FIELD -> {
                    showString = FieldHelper.getOptionOfText(fieldModel.fieldJson, value?.toString() ?: "")
                }
                FieldModel.FieldType.SELECT_LIST_FIELD -> {
                    // Reads the last segment of the dotted field name, so a name
                    // "customer.customerName" reads customerName from the selected JSONObject.
                    val name = (fieldModel.name ?: "").split(".").last()
                    showString = (value as? JSONObject)?.parseString(name) ?: ""
                }
                else -> {

                }
            }
        }

    init {
        // Only non-empty select-field defaults are assigned, and they go through the setter, so
        // showString starts filled.
        if (fieldModel.defValue != null
                && fieldModel.defValue.toString().isNotEmpty()
                && fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD) {

            this.value = fieldModel.defValue
        }

    }


}
