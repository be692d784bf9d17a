package com.talvidor.crmv.activity

import android.content.Intent
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * Confirmed claim or cancel-claim of the shown task. As in the list screen, claimTask sends the id
 * as "[id]" and cancleClaimTask sends it bare; on success the screen closes with RESULT_OK.
 */
class AuditConfirmUpdateClickListener(private val activity: AuditTaskActivity, private val operation: OperationModel) : View.OnClickListener {
    override fun onClick(v: View?) {
        val isClaim = operation.operationId == "claimTask"
        val url = if (isClaim) UrlHelper.myTaskWFClaimTasksUrl else UrlHelper.myTaskWFUnClaimTasksUrl
        val taskIds = if (isClaim) "[${activity.myTaskWFTaskId}]" else activity.myTaskWFTaskId
        val waitDialog = WaitDialog.showProgressDialog(activity, "")
        HttpRequestHelper.requestOfBgThreadPost(url, mapOf("taskIds" to taskIds), OperationResultHandler(activity, waitDialog))
    }
}

/**
 * With the my_task_wf module loaded, opens its complete-task form for this task; the form posts
 * its fields with taskId to myTaskWF/completeTask, and the record is reloaded afterwards.
 */
class AuditCompleteTaskCallback(private val activity: AuditTaskActivity, private val waitDialog: WaitDialog, private val moduleId: String,
                                private val viewId: String, private val operation: OperationModel) : (ModuleModel?) -> Unit {
    override fun invoke(module: ModuleModel?) {
        waitDialog.dismiss()
        if (module?.containsView(viewId) != true) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val intent = Intent(activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("ENTER_URL", UrlHelper.myTaskWFCompleteTaskUrl)
        intent.putExtra("ENTER_SUBMIT_PARAMETERS", mapOf("taskId" to activity.myTaskWFTaskId).toJSONObject().toString())
        intent.putExtra("FORM_OPERATION_TYPE", 2)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        activity.startActivityForResult(intent, AuditTaskActivity.REQUEST_CODE_UPDATE_FORM_VALUES)
    }
}

/**
 * With the changed record's module loaded, loads that record (objectId of the data-modify record)
 * and shows it read-only in its "<module>mview" form.
 */
class AuditLookObjectDataCallback(private val activity: AuditTaskActivity, private val waitDialog: WaitDialog,
                                  private val moduleId: String) : (ModuleModel?) -> Unit {
    override fun invoke(module: ModuleModel?) {
        val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"
        if (module?.containsView(viewId) != true) {
            waitDialog.dismiss()
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        StoreHelper.loadDataById(moduleId, activity.formValues.parseString("objectId")) { isOk: Boolean, record: JSONObject ->
            waitDialog.dismiss()
            if (!isOk) {
                Global.showMessage(LanguagesHelper.errorRequestDataFailure)
                return@loadDataById
            }
            val intent = Intent(activity, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", record.toString())
            activity.startActivity(intent)
        }
    }
}

/**
 * With the changed record's module loaded, registers its data-modify view (its add view's fields
 * plus the data_modify add fields) and opens it on this record, as the form screen does.
 */
class AuditEditDataModifyCallback(private val activity: AuditTaskActivity, private val waitDialog: WaitDialog, private val moduleId: String,
                                  private val originalFieldSet: List<JSONObject>, private val operation: OperationModel) : (ModuleModel?) -> Unit {
    override fun invoke(module: ModuleModel?) {
        waitDialog.dismiss()
        if (module == null) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val sourceViewModel = module.getViewModel(ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd")
        if (sourceViewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        module.setViewOfDataModify(sourceViewModel.title, sourceViewModel.fieldSet, originalFieldSet)
        val intent = Intent(activity, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", ModuleHelper.getSmallHumpModuleId(moduleId) + "MCDataModify")
        intent.putExtra("FORM_VALUES", activity.formValues.toString())
        intent.putExtra("ENTER_URL", UrlHelper.insertRecordUrl("dataModify"))
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_OPERATION_ID", operation.id)
        activity.startActivity(intent)
    }
}

/** Picking a related item only closes the related-items panel, as in the form screen. */
class AuditPerigonSelectItemHandle(private val activity: AuditTaskActivity) : (PerigonItemModel) -> Unit {
    override fun invoke(item: PerigonItemModel) {
        activity.perigonView?.visibility = View.GONE
    }
}
