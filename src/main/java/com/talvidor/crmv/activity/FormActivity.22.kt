package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject
import java.io.File
import java.util.Date
import java.util.Locale

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    var moduleId: String = ""
    var moduleModel: ModuleModel? = null
    var enterMenuText: String = ""
    private var enterSuperFormValues: JSONObject? = null
    private var currentOperation: OperationModel? = null
    var viewModel: ViewModel? = null
    private var ocrInitValues: JSONObject? = null
    var currentEditField: FormFieldViewModel? = null
    private var isNeedTempSaveFormValues: Boolean? = null
    internal var formValues: JSONObject = JSONObject()

    private fun businessInfoOfBindCustomerClue(customer: String, salesLead: String) {
        val url = UrlHelper.qiXinBaoBindSaleLeadUrl
        val params = mutableMapOf<String, Any?>("customer" to customer, "salesLead" to salesLead)
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, response ->
            dialog.dismiss()
            // Falls back to the generic failure text when the server gives no message.
            if (!isSuccess || !response.parseBoolean("success")) {
                val msg = response.parseString("msg")
                Global.showMessage(
                    if (msg.isEmpty()) LanguagesHelper.errorSubmitFailure else msg)
                return@requestOfBgThreadPost
            }

            Global.showMessage(LanguagesHelper.hintSubmitSuccess)
            setResult(Activity.RESULT_OK)
            finish()
            // Left null when the form never tracked temporary saving.
            if (isNeedTempSaveFormValues != null)
                isNeedTempSaveFormValues = false
        }
    }

    private fun ocrUnloadPicture(filePath: String) {
        // A missing or empty path is ignored without a message.
        if (filePath.isEmpty()) return;
        if (!File(filePath).exists()) return;
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.uploadImage(this, filePath) { isSuccess, response ->
            dialog.dismiss()
            if (isSuccess && response.parseBoolean("success")) {
                val item = JSONObject()
                // Id is account id, upload time in milliseconds and "01", e.g.
                // "7-1234567890123-01".
                item.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${Date().time}-01")
                item.putAnyOfCrude("name", response.parseString("serverFile"))
                item.putAnyOfCrude("orgName", response.parseString("orgName"))
                ocrParsePicture(item)
            } else {
                Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                currentOperation = null
            }
        }
    }

    private fun ocrParsePicture(fileData: JSONObject) {
        // The operation is captured once, so clearing currentOperation below does not affect this
        // request; with none pending nothing is sent.
        val operation = currentOperation ?: return
        val url = UrlHelper.ocrParseUrl
        val params = mutableMapOf<String, Any?>()
        params["ocrType"] = operation.ocrType
        // A one-element JSON array holding the uploaded file item.
        params["ocrFile"] = listOf(fileData).toString()
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, response ->
            dialog.dismiss()
            if (!isSuccess || !response.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                currentOperation = null
                return@requestOfBgThreadPost
            }

            var ocrData = response.parseJSONObject("data").clone()!!
            // "ocrFieldEdit" fills the edited field and its fill rules; any other operation turns
            // the OCR data into initial values for insert or copy.
            if (operation.operationId == "ocrFieldEdit") {
                ocrParseFillRulesOfField(fileData, ocrData)
            } else {
                val conditionsValues = operation.parseInitConditionsToInitValues(formValues, ocrData)
                if (conditionsValues != null) {
                    ocrData.addAll(conditionsValues)
                }
                // Set before operationInsertAndCopyMethod is called.
                ocrInitValues = ocrData
                this.operationInsertAndCopyMethod(operation)
            }
            // Every finished OCR round, success or failure, leaves no pending operation.
            currentOperation = null
        }
    }

    /**
     * Stores the file list as the field value, then copies each rule's OCR "target" value into
     * form field "fieldName"; rules with a blank name or a target absent from the OCR data are
     * skipped.
     */
    private fun ocrParseFillRulesOfField(fileData: JSONObject, ocrData: JSONObject) {
        currentEditField ?: return
        val fieldViewModel = currentEditField!!
        setFieldValue(fieldViewModel, listOf(fileData).toJSONArray().toString())
        val rules = fieldViewModel.fieldModel.fillCfg.toJSONArray().toJSONList()
        for (rule in rules) {
            val fillField = rule.parseString("fieldName")
            val ocrFillField = rule.parseString("target")
            if (fillField.isEmpty() || ocrFillField.isEmpty() || !ocrData.has(ocrFillField)) continue
            setFieldValue(fillField, ocrData.parseAny(ocrFillField))
        }
    }

    /**
     * One request per condition item; responses may arrive in any order and each writes only its
     * returned fields, while failed requests are ignored silently.
     */
    private fun viewStatisticsValueCond() {
        val view = viewModel ?: return
        val cond = view.statisticsValueCond ?: return
        if (cond.isEmpty()) return

        val conds = cond.toJSONArray().toJSONList()
        for (condItem in conds) {
            val conditions = condItem.parseString("conditions")
            val searchParams = ParametersHelper.parseSearchConditions(conditions, getRealTimeFormValues().clone())

            val url = UrlHelper.getFormStatisticsValueUrl
            val params = mutableMapOf<String, Any?>()
            params["statisticsFields"] = condItem.parseString("statisticsFields")
            params["moduleId"] = condItem.parseString("moduleId")
            params["isIncludeUnderling"] = condItem.parseBoolean("isIncludeUnderling")
            // An unparseable condition is sent as an empty string.
            params["searchCondition"] = searchParams?.toString() ?: ""

            HttpRequestHelper.requestOfBgThreadPost(url, params) { isSuccess, response ->
                if (!isSuccess || !response.parseBoolean("success")) return@requestOfBgThreadPost
                val statisticsValues = response.parseJSONObject("data").toMap()
                statisticsValues.forEach { statisticsValue ->
                    setFieldValue(statisticsValue.key, statisticsValue.value)
                }
            }
        }
    }

    /**
     * Applies a field update from the event bus and, for detail fields, rebroadcasts the whole
     * form.
     */
    private fun eventUpdateFieldValue(message: EventBusMessage) {
        val fieldName = message.content.parseString("fieldName")
        val fieldValue = message.content.parseAny("fieldValue")
        this.setFieldValue(fieldName, fieldValue)
        val fieldViewModel = this.getFieldViewModel(fieldName)
        if (fieldViewModel?.fieldModel?.xtype == FieldModel.FieldType.DETAIL_FIELD) {
            //真明细字段需要通知子表
            val realTimeFormValues = this.getRealTimeFormValues()
            val eventMessage = EventBusMessage(EventBusMessageType.UPDATE_MAIN_FORM_VALUES, realTimeFormValues)
            EventBusService.post(eventMessage)
        }
    }

    /**
     * Keeps the parent form's values as last posted.
     */
    private fun eventUpdateMainFormValues(message: EventBusMessage) {
        this.enterSuperFormValues = message.content
    }

    /**
     * The view id is chosen in rising priority: "<module>medit" by default, the operation's own
     * view when enableMobile is set, "<module>mcomplete" for "complete", and a non-empty row-edit
     * conditional view overrides all of them.
     */
    private fun operationUpdateMethod(operation: OperationModel) {
        var viewId: String =
            ModuleHelper.getSmallHumpModuleId(this@FormActivity.moduleId) + "medit"
        if (operation.enableMobile) {
            viewId = operation.viewViewId
        } else if (operation.operationId == "complete") {
            viewId =
                ModuleHelper.getSmallHumpModuleId(this@FormActivity.moduleId) + "mcomplete"
        }
        val condViewId = operation.calculateRowEditViewId(formValues)
        if (condViewId.isNotEmpty()) {
            viewId = condViewId
        }
        // With no moduleModel only the empty check applies; otherwise the chosen view must exist
        // in the module or the form is not opened.
        if (viewId.isEmpty() ||
            (moduleModel != null && !moduleModel!!.containsView(viewId))) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // Stays empty when there is no submit URL and the operation is not "complete".
        var updateUrl = ""
        if (operation.submitUrl.isNotEmpty()) {
            updateUrl = UrlHelper.getNormalUrl(operation.submitUrl)
        } else if (operation.operationId == "complete") {
            updateUrl = UrlHelper.completeUrl(moduleId)
        }

        val parameters = mutableMapOf<String, Any>()
        var operationType: Int
        // MANY sends the current id as a one-element JSON array of strings (id 42 gives ["42"])
        // with form type 4; single-record operations use type 2.
        if (operation.optRecordType == OperationModel.OperationRecordType.MANY) {
            parameters["ids"] = "[\"${formValues.parseString("id")}\"]"
            operationType = 4
        } else {
            operationType = 2
            val operationId = operation.operationId.lowercase(Locale.getDefault())
            // The lowercased operation id is matched, so "reAudit" does not match but
            // "xx-Re-Audit" does.
            if (operationId.endsWith("re-audit")) {
                parameters["isReAudit"] = true
            }
        }
        val intent = Intent(this@FormActivity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", this.moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", formValues.toString())
        intent.putExtra("ENTER_URL", updateUrl)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", operationType)
        intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        // 2007 is also used by the customer transfer form; pickers use 2008.
        startActivityForResult(intent, 2007)
    }

    /**
     * Uses the operation's confirm text, or a message built from its label; cancel does nothing.
     */
    private fun operationConfirmUpdateMethod(operation: OperationModel) {
        val text = operation.confirmText
        val message = if (text.isEmpty()) LanguagesHelper.remindCustomConfirmMessage(operation.text) else text
        val dialog = AlertDialog(this@FormActivity).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(message)
        dialog.setNegativeButton(LanguagesHelper.remindCancel, View.OnClickListener { })
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, View.OnClickListener { operationUpdateMethod(operation) })
        dialog.show()
    }

    private fun operationSelectRecordMethod(operation: OperationModel) {
        this.currentOperation = operation
        val parameters = mutableMapOf<String, Any>()
        // Single selection by default; jointCheckupTask allows picking several.
        var selectType: Int = 1
        if (operation.operationId == "allocate") {
            parameters["isServiceMan"] = true
        } else if (operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask") {
            parameters["isExcludeEmp"] = true
            if (operation.operationId == "jointCheckupTask") {
                selectType = 2
            }
        }
        val intent = Intent(this@FormActivity,
            ListActivity2::class.java)
        intent.putExtra("MODULE_ID", "employee")
        intent.putExtra("VIEW_ID", "employeeMList")
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", selectType)
        startActivityForResult(intent, 2008)
    }

    private fun operationTransferMethod(operation: OperationModel) {
        if (this.moduleId == "dept_customer") {
            val customerState = formValues.parseInt("customerState")
            val deptAllocateState = formValues.parseInt("deptAllocateState")
            // Transfer is allowed only for customerState 1 or 4, or deptAllocateState 3.
            if (customerState != 1 && customerState != 4 && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerDoNotMeetTransferRequirements)
                return
            }
        } else if (this.moduleId == "customer") {
            val dialog = WaitDialog.showProgressDialog(this@FormActivity, "")
            val url = UrlHelper.customerTransferObjectUrl
            val vm = this
            HttpRequestHelper.requestOfBgThreadPost(url, null) { _, response ->
                dialog.dismiss()
                vm.moduleModel?.setViewOfCustomerTransferObject(response)
                val action = UrlHelper.transferUrl(vm.moduleId)
                // The id is not quoted here, so id 42 gives [42], unlike the quoted "ids" in
                // operationUpdateMethod.
                val parameters = mapOf("customerIds" to "[${formValues.parseString("id")}]")
                val intent = Intent(this@FormActivity, FormActivity::class.java)
                intent.putExtra("MODULE_ID", vm.moduleId)
                intent.putExtra("VIEW_ID", "customerMTransferObject")
                intent.putExtra("ENTER_URL", action)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS", parameters.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_MENU_TEXT", vm.enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operation.id)
                startActivityForResult(intent, 2007)
            }
            // The form is opened from the request callback, so this return must stay or the list
            // picker below would also open.
            return
        }

        // Kept so the picker's result can be tied to this operation; the target list is dept for
        // dept_customer, team members when remaintainTeam.id is set, otherwise employees.
        this.currentOperation = operation
        val parameters = mutableMapOf<String, Any?>()
        var transferModuleId = ""
        var transferViewId = ""
        if (this.moduleId == "dept_customer") {
            transferModuleId = "dept"
            transferViewId = "deptMList"
        } else if (formValues.has("remaintainTeam")
            && formValues.parseString("remaintainTeam.id").isNotEmpty()) {
            transferModuleId = "remaintainTeamMember"
            transferViewId = "remaintainTeamMemberMList"
            parameters["id"] = formValues.parseString("remaintainTeam.id")
        } else {
            transferModuleId = "employee"
            transferViewId = "employeeMList"
        }
        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", transferModuleId)
        intent.putExtra("VIEW_ID", transferViewId)
        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        intent.putExtra("SELECT_TYPE", 1)
        startActivityForResult(intent, 2008)
    }

}
