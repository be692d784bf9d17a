package com.talvidor.crmv.activity

import android.content.Intent
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

// Callbacks of ShowRecordActivity's single-record operations.

/**
 * Answer of publicCustomer/validateAllocateOrApplyLimit. A non-empty "data" names customers recovered
 * less than "recoverDays" days ago, and the user confirms before going on.
 */
private fun afterValidateLimit(activity: ShowRecordActivity, waitDialog: WaitDialog, isSuccess: Boolean, result: JSONObject, goOn: () -> Unit) {
    waitDialog.dismiss()
    if (!isSuccess || !result.parseBoolean("success")) {
        val msg = result.parseString("msg")
        Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
        return
    }
    val names = result.parseString("data")
    if (names.isEmpty()) {
        goOn()
        return
    }
    val alertDialog = AlertDialog(activity).builder().setTitle(LanguagesHelper.remindRemind)
            .setMsg(names + "距离上次回收时间不超过" + result.parseString("recoverDays") + "天，确认继续吗？")
    alertDialog.setNegativeButton(LanguagesHelper.remindCancel) {}
    alertDialog.setPositiveButton(LanguagesHelper.remindConfirm) { goOn() }
    alertDialog.show()
}

/** 申请 / 申请审核: after the limit check, apply (with the reason popup when the account needs a note) or audit. */
internal class ShowRecordActivityOperationApplyAndApplyAuditMethod1(val activity: ShowRecordActivity, val waitDialog: WaitDialog, val operationModel: OperationModel) : (Boolean, JSONObject) -> Unit {
    override fun invoke(isSuccess: Boolean, result: JSONObject) = afterValidateLimit(activity, waitDialog, isSuccess, result) {
        if (operationModel.operationId != "apply") {
            activity.operationCustomerApplyAuditMethod(operationModel)
        } else if (LoginHelper.getAccountModel().applyNeedNote) {
            activity.operationCustomerApplyAndAllocationOfPopupInputInfo(operationModel)
        } else {
            activity.operationCustomerApplyAndAllocationMethod(operationModel)
        }
    }
}

/** 分配: after the limit check for the chosen owner, allocates the customer to it. */
internal class OperationSelectedRecordAllocationMethod1(val activity: ShowRecordActivity, val waitDialog: WaitDialog, val operationModel: OperationModel, val data: JSONObject) : (Boolean, JSONObject) -> Unit {
    override fun invoke(isSuccess: Boolean, result: JSONObject) = afterValidateLimit(activity, waitDialog, isSuccess, result) {
        activity.operationCustomerApplyAndAllocationMethod(operationModel, data)
    }
}

/** publicCustomer/applyAudit for this record; isPass 1 adopts, 2 rejects. */
private fun customerApplyAudit(activity: ShowRecordActivity, operationModel: OperationModel, isPass: Int, response: (WaitDialog) -> (Boolean, JSONObject) -> Unit) {
    val parameters = mutableMapOf<String, Any?>()
    parameters["customers"] = "[" + activity.recordData.parseString("id") + "]"
    parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
    if (activity.enterMenuText.isNotEmpty()) {
        parameters["menuText"] = activity.enterMenuText
    }
    parameters["operationId"] = operationModel.id
    parameters["isPass"] = isPass
    HttpRequestHelper.requestOfBgThreadPost(UrlHelper.publicCustomerApplyAuditUrl, parameters, response(WaitDialog.showProgressDialog(activity, "")))
}

/** 通过 */
internal class OperationCustomerApplyAuditMethod1(val activity: ShowRecordActivity, val operationModel: OperationModel) : () -> Unit {
    override fun invoke() = customerApplyAudit(activity, operationModel, 1) { ShowRecordCustomerApplyAudit1Callback(activity, it) }
}

/** 不通过 */
internal class OperationCustomerApplyAuditMethod2(val activity: ShowRecordActivity, val operationModel: OperationModel) : () -> Unit {
    override fun invoke() = customerApplyAudit(activity, operationModel, 2) { ShowRecordCustomerApplyAudit2Callback(activity, it) }
}

/** 提交地理位置: posts the picked location (each key of GEO_INFO a parameter) with the current operation. */
internal class OperationSubmitLocationMethod2(val activity: ShowRecordActivity, val geoInfo: JSONObject) : View.OnClickListener {
    override fun onClick(v: View?) {
        val operationModel = activity.currentOperation ?: return
        val url = if (operationModel.submitUrl.isEmpty()) UrlHelper.updateRecordUrl(activity.moduleId) else UrlHelper.getNormalUrl(operationModel.submitUrl)
        val parameters = mutableMapOf<String, Any?>()
        parameters["id"] = activity.recordData.parseString("id")
        parameters["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId)
        if (activity.enterMenuText.isNotEmpty()) {
            parameters["menuText"] = activity.enterMenuText
        }
        parameters["operationId"] = operationModel.id
        parameters.putAll(geoInfo.toMap())
        HttpRequestHelper.requestOfBgThreadPost(url, parameters, ShowRecordSubmitLocationCallback(activity, WaitDialog.showProgressDialog(activity, "")))
    }
}

/** Loads record id of the module just fetched and shows it on a new record screen. */
private fun showRecordOfModule(activity: ShowRecordActivity, waitDialog: WaitDialog, moduleModel: ModuleModel?, moduleId: String, id: String) {
    val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(moduleId)
    val viewId = smallHumpModuleId + "Mview"
    if (moduleModel == null || !moduleModel.containsView(viewId)) {
        waitDialog.dismiss()
        Global.showMessage(if (moduleModel == null) LanguagesHelper.hintModuleNotConfigured else LanguagesHelper.hintViewNotConfigure)
        return
    }
    StoreHelper.loadDataById(moduleId, id) { isSuccess, data ->
        waitDialog.dismiss()
        if (!isSuccess) {
            Global.showMessage(LanguagesHelper.errorRequestDataFailure)
            return@loadDataById
        }
        val intent = Intent(activity, ShowRecordActivity::class.java)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_MODULE_ID, moduleId)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_VIEW_ID, viewId)
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_LIST_VIEW_ID, smallHumpModuleId + "Mlist")
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_PERIGON_VIEW_ID, smallHumpModuleId + "mperigonview")
        intent.putExtra(ShowRecordActivity.INTENT_EXTRA_RECORD_DATA, data.toString())
        activity.startActivity(intent)
    }
}

/** 来源数据: the record this one was made from (module.moduleId + linkId). */
internal class OperationLinkViewMethod1(val activity: ShowRecordActivity, val waitDialog: WaitDialog, val moduleId: String, val linkId: String) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) = showRecordOfModule(activity, waitDialog, moduleModel, moduleId, linkId)
}

/** 查看对象: the record a data-modify request is about (module.moduleId + objectId). */
internal class OperationLookObjectDataMethod1(val activity: ShowRecordActivity, val waitDialog: WaitDialog, val moduleId: String) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) = showRecordOfModule(activity, waitDialog, moduleModel, moduleId, activity.recordData.parseString("objectId"))
}

/** 修改数据修改申请: opens the data-modify form built from the module's add view and dataModifyMAdd. */
internal class OperationEditDataModifyMethod1(val activity: ShowRecordActivity, val waitDialog: WaitDialog, val moduleId: String,
                                              val dataModifyFieldSetArray: List<JSONObject>, val operationModel: OperationModel) : (ModuleModel?) -> Unit {
    override fun invoke(moduleModel: ModuleModel?) {
        waitDialog.dismiss()
        if (moduleModel == null) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val smallHumpModuleId = ModuleHelper.getSmallHumpModuleId(moduleId)
        val viewModel = moduleModel.getViewModel(smallHumpModuleId + "MAdd")
        if (viewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        moduleModel.setViewOfDataModify(viewModel.title, viewModel.fieldSet, dataModifyFieldSetArray)
        val intent = Intent(activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", smallHumpModuleId + "MCDataModify")
        intent.putExtra("FORM_VALUES", activity.recordData.toString())
        intent.putExtra("ENTER_URL", UrlHelper.insertRecordUrl("dataModify"))
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", activity.enterMenuText)
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        activity.startActivityForResult(intent, ShowRecordActivity.REQUEST_CODE_UPDATE_FORM_VALUES)
    }
}
