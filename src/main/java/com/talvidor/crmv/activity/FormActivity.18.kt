package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.helper.CalendarUtil
import com.talvidor.crmv.helper.CalenderEvent
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    var viewModel: ViewModel? = null
    private var repeatUpdateUrl: String? = null
    private var repeatUpdateParameters: Map<String, Any>? = null
    private var businessInfoSubmitParameters: Map<String, Any>? = null
    private var isNeedTempSaveFormValues: Boolean? = null
    var isTempSaveSubmit: Boolean? = null
    var isSNJiaoYan = false
    private var selectListTextHiddenParameters: Map<String, Any>? = null
    var viewModelParameters: MutableMap<String, Any>? = null
    var moduleId = ""
    var formOperationType = FormOperationType.LOOK_FORM
    var formValues = JSONObject()
    private var enterUrl = ""
    private var enterSubmitParameters: Map<String, Any>? = emptyMap()
    var enterMenuText = ""
    private var enterOperationId = ""
    private var fieldList: List<FormFieldViewModel> = emptyList()

    enum class FormOperationType {
        LOOK_FORM,
        INSERT,
        UPDATE,
        SAVE_FORM,
        BATCH_UPDATE,
        DATA_MODIFY
    }

    fun submitFormValues() {
        if (isSNJiaoYan) {
            updateSN()
            return
        }
        // A pending repeat-update URL takes precedence over the entry URL. A URL is derived from
        // the operation type only when the chosen one is empty, and other types give "".
        val url = (repeatUpdateUrl ?: enterUrl).ifEmpty {
            when (formOperationType) {
                FormOperationType.INSERT -> {
                    UrlHelper.insertRecordUrl(moduleId)
                }
                FormOperationType.UPDATE -> {
                    UrlHelper.updateRecordUrl(moduleId)
                }
                else -> {
                    ""
                }
            }
        }
        // With no URL nothing is sent, and no progress dialog is shown.
        if (url.isEmpty()) return
        val parameters = mutableListOf<Pair<String, Any>>()
        for (model in fieldList) {
            val field = model.fieldModel
            // Skips splitters, no-submit fields and masked fields. "id" is also skipped here
            // because it is added once later from formValues, so it is never sent twice.
            if (field.xtype == FieldModel.FieldType.SPLITTER || field.noSubmit || !field.submitValue || model.maskFieldJSON != null || field.name == "id") {
                continue
            }
            if (field.xtype == FieldModel.FieldType.SELECT_LIST_FIELD || field.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                // Only the part of the name before the first "." is used as the key. The selected
                // object's id is sent, and no selection sends "".
                val name = field.name.split(".").first()
                val selectObj = model.value as? JSONObject ?: JSONObject()
                parameters.add(name.to(selectObj.parseString("id")))
            } else if (field.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD) {
                if (field.isLink) {
                    val name = field.name.split("_").first()
                    val submitKey = if (field.preservebField.isNotEmpty()) field.preservebField else "id"
                    val list = (model.value as? JSONArray)?.toJSONList()
                    // Joins the bracketed keys with commas. For example, items with keys 4 and 7
                    // give "[4],[7]", and an empty or missing list gives "".
                    val submitStr = list?.fold("", action = { total, next ->
                        var rs = if (total.isEmpty()) total else {
                            "$total,"
                        }
                        rs+="[${next.parseString(submitKey)}]"
                        rs
                    } ) ?: ""
                    parameters.add(name.to(submitStr))
                } else {
                    val name = field.name.split(".").first()
                    val list = (model.value as? JSONArray)?.toJSONList()
                    // An unlinked multi-select repeats the same key once per item. This is why
                    // parameters is a list of pairs rather than a map.
                    list?.forEach {
                        parameters.add(name.to(it.parseString("id")))
                    }
                }
            } else if (field.xtype == FieldModel.FieldType.LOCATION_FIELD) {
                val value = model.value as? JSONObject ?: JSONObject()
                // Each key of the location object becomes its own top-level parameter.
                value.toMap().forEach {
                    parameters.add(it.toPair())
                }
            } else if (field.xtype == FieldModel.FieldType.PHOTO_FIELD || field.xtype == FieldModel.FieldType.SIGN_FIELD  || field.xtype == FieldModel.FieldType.CARD_FIELD  || field.xtype == FieldModel.FieldType.OCR_FIELD) {
                val name = field.name
                parameters.add(name.to(model.value?.toString() ?: ""))
            } else if (field.xtype == FieldModel.FieldType.DETAIL_FIELD) {
                model.value?.apply {
                    parameters.add(field.name.to(FieldHelper.makeSubmitDetailsData(this)))
                } ?: run {
                    parameters.add(field.name.to("[]"))
                }
                if (model.deleteDetailSet.isNotEmpty()) {
                    // Deleted detail rows go under "dels" for the field named "detail", and under
                    // "<name>_dels" otherwise, for example "items_dels".
                    val key = if (field.name == "detail") {
                        "dels"
                    } else {
                        field.name+"_dels"
                    }
                    val value = model.deleteDetailSet.toList().toJSONArray().toString()
                    parameters.add(key.to(value))
                }

            } else if (field.xtype == FieldModel.FieldType.DATE_FIELD) {
                val value = model.value?.toString()?.toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: ""
                parameters.add(field.name.to(value))
            } else if (field.xtype == FieldModel.FieldType.YEAR || field.xtype == FieldModel.FieldType.YEARMONTH) {
                parameters.add(field.name.to(model.showString))
            } else if (field.xtype == FieldModel.FieldType.MULTI_SELECT_FIELD) {
                var value = model.value?.toString() ?: ""
                if (field.isSubmitItemArray) {
                    // For example, "a,b" becomes "[a,b]".
                    value = "[$value]"
                }
                parameters.add(field.name.to(value))
            } else {
                var value: Any = model.value ?: ""
                // An object value that carries an id is submitted as that id alone.
                if (model.value is JSONObject && (model.value as JSONObject).has("id")) {
                    value = (model.value as JSONObject).parseString("id").ifEmpty { "" }
                }
                val fieldModel = model.fieldModel
                val key = fieldModel.name
                // A matching key in viewModelParameters overrides the field value. If several
                // entries match, the last one wins.
                viewModelParameters?.forEach { (key2, value2) ->
                    if (key2 == key) {
                        value = value2
                    }
                }
                parameters.add(field.name.to(value))
            }
        }

        parameters.add("moduleId".to(moduleId))
        parameters.add("menuText".to(enterMenuText))
        parameters.add("operationId".to(enterOperationId))

        // Only outsite_record submissions carry the device identifier, the model with the app
        // version, and the battery level.
        if (moduleId == "outsite_record") {

            val mac = DeviceHelper.getUniqueIndication(contentResolver)
            parameters.add("mac".to(mac))

            val model = DeviceHelper.getDeviceModel()+"-v"+DeviceHelper.getAppVersion(this)
            parameters.add("model".to(model))

            val ele = DeviceHelper.getBatteryPercent() ?: ""
            parameters.add("eleQuantity".to(ele))
        }

        if (formValues.has("id")) {
            val id = formValues.parseString("id")
            parameters.add("id".to(id))
        }

        // Extra parameter maps are appended after the field values, in this order. Duplicate keys
        // are all sent, not merged.
        selectListTextHiddenParameters?.forEach {
            parameters.add(it.toPair())
        }


        enterSubmitParameters?.forEach {
            parameters.add(it.toPair())
        }

        repeatUpdateParameters?.forEach {
            parameters.add(it.toPair())
        }
        businessInfoSubmitParameters?.forEach {
            parameters.add(it.toPair())
        }
        // Null leaves auditState out of the request. True sends 10 and false sends 0.
        isTempSaveSubmit?.apply {
            parameters.add("auditState".to(if (this) 10 else 0))
        }
        // A record already in auditState 10 is flagged for re-audit.
        if (formValues.parseInt("auditState") == 10) {
            parameters.add("isReAudit".to(true))
        }

        val progressDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPostAndRepeatParameters(url, parameters) { b, jsonObject ->
            progressDialog.dismiss()
            // Repeat-update state is cleared on success and on failure, so the next submit falls
            // back to the entry URL.
            repeatUpdateUrl = null
            repeatUpdateParameters = null
            if (b && jsonObject.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
                // Calendar sync reads the form's current values, so it runs before finish().
                synchronousCancler()
                sendBroadcast(Intent().apply {
                    action = "SCHUDE_CHANGE"
                })
                setResult(Activity.RESULT_OK)
                this@FormActivity.finish()
                // The flag is changed only when it was set; null stays null.
                isNeedTempSaveFormValues?.apply {
                    isNeedTempSaveFormValues = false
                }
            } else {
                // The server's message is preferred, and the generic failure text is shown only
                // when it is empty.
                val msg = jsonObject.parseString("msg")
                Global.showMessage(
                    if (msg.isEmpty()) {
                        LanguagesHelper.errorSubmitFailure
                    } else msg
                )
            }
        }
    }

    /**
     * Mirrors a saved schedule into the device calendar. It does nothing without calendar
     * permission or for other modules.
     */
    private fun synchronousCancler() {
        if (!PermissionHelper.checkPerissionCalendar(this)) return
        val menuUrl = moduleId
        val viewId = viewModel?.viewId ?: ""
        if (menuUrl != "schedule") {
            return
        }
        val oldFormValues = formValues
        val newFormValues = getRealTimeFormValues()
        val oldSubject = oldFormValues.parseString("subject")
        val subject = newFormValues.parseString("subject")

        val oldstartTime = oldFormValues.parseString("planStartDate")
        val startTime = newFormValues.parseString("planStartDate") ?: return
        val endTime = newFormValues.parseString("planEndDate")
        val remarks = newFormValues.parseString("taskDesc")
        val startTimeMill = startTime.toDateOfServiceFormat()!!.time
        // When there is no parsable end time, the end is the start time plus a fixed offset.
        val endTimeMill = endTime.toDateOfServiceFormat()?.time ?: (startTime.toDateOfServiceFormat()!!.time + 1576800000)
        val event = CalenderEvent(subject, remarks, "", startTimeMill, endTimeMill,15,null)
        // The add view creates a new event. The edit view syncs only when the old start time
        // parses.
        if (viewId == "ScheduleMadd") {
            CalendarUtil.addCalendarEvent(this, event)
        } else if (viewId == "ScheduleMedit" && oldstartTime.toDateOfServiceFormat() != null) {
            // Replace the calendar events stored under the old subject and start time
            var events = oldstartTime.toDateOfServiceFormat() ?.let { CalendarUtil.queryAccountEvent(this, oldSubject, it.time) }
            if (events != null && events.isNotEmpty()) {
                for (e in events) {
                    CalendarUtil.deleteCalendarEvent(this , e.id)
                }
            }
            CalendarUtil.addCalendarEvent(this, event)
        }
    }

}
