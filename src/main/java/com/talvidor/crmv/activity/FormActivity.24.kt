package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.CalendarUtil
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    //当前操作
    private var currentOperation: OperationModel? = null

    //模块配置Model
    var moduleModel: ModuleModel? = null
    //当前模块ID
    var moduleId = ""
    //当前视图ID
    private var viewId = ""
    //表单数据
    var formValues = JSONObject()
    //入口菜单名
    var enterMenuText : String = ""

    // ============================= Operations ==================================================//
    //外勤打卡之外勤操作方法
    private fun operationOutsideRecordMethod(operation: OperationModel) {
        // The action string is also the view id that must exist in "outsite_record". Any
        // operationId not listed falls back to sign-on.
        val action = when (operation.operationId) {
            "reach" -> "outsiteRecordReach" //到达
            "depart" -> "outsiteRecordDepart" //离开
            "signout" -> "outsiteRecordSignout" //签退
            else -> "outsiteRecordSignOn" //签到
        }
        //去外勤打卡模块中查找，对应视图是否有配置
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, "outsite_record") {
            // The dialog is closed before any check so every early return leaves the screen
            // usable.
            progressDialog.dismiss()
            it ?: return@getModule Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            if (!it.containsView(action)) return@getModule Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            val enterUrl = when (operation.operationId) {
                "reach" -> UrlHelper.insertReachRecordUrl(moduleId)
                "depart" -> UrlHelper.insertDepartRecordUrl(moduleId)
                "signout" -> UrlHelper.insertSignOutRecordUrl(moduleId)
                else -> UrlHelper.insertSignOnRecordUrl(moduleId)
            }
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", "outsite_record")
            intent.putExtra("VIEW_ID", action)
            intent.putExtra("ENTER_URL", enterUrl)
            // Links the new check-in record to this one: the key is the small-hump form of this
            // module id and the value is this record's id.
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", mapOf(ModuleHelper.getSmallHumpModuleId(moduleId) to formValues.parseString("id")).toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText) //菜单名
            intent.putExtra("ENTER_OPERATION_ID", operation.id) //操作ID
            // Request code 2007 lets the result of this child form be told apart when it returns.
            startActivityForResult(intent, 2007)
        }
    }

    //任务操作方法
    private fun operationTaskMethod(operation: OperationModel) {
        val targetModuleId = operation.viewModuleId
        val targetViewId = operation.viewViewId
        // Both target ids must be configured; this is checked before the progress dialog appears.
        if (targetModuleId.isEmpty() || targetViewId.isEmpty()) return Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        var num = formValues.parseInt("num")
        val yzazrwnum =
            formValues.parseInt("yzazrwnum")
        // Only the quantity not yet built can go into a new task: num 5 with yzazrwnum 3 leaves 2,
        // and that 2 is what is sent as the task's "num".
        num -= yzazrwnum
        // Zero or a negative remainder stops here, before any dialog or module load.
        if (num < 1) return Global.showMessage(LanguagesHelper.hintAlreadyBuiltInstallOrderAndCannotBuild)
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, targetModuleId) {
            progressDialog.dismiss()
            it ?: return@getModule Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            if (!it.containsView(targetViewId)) return@getModule Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            val taskFormValues = JSONObject()
            // The whole source record is nested under its module's small-hump key, so the task
            // form can read parent fields.
            taskFormValues.putAnyOfCrude(
                ModuleHelper.getSmallHumpModuleId(moduleId),
                formValues
            )
            moduleModel?.parseInitConditionsToInitValues(formValues)?.let { taskFormValues.addAll(it) } //模块的初始化值
            // Operation init values are added after the module's, each computed from the source
            // record.
            operation.parseInitConditionsToInitValues(formValues)?.let { taskFormValues.addAll(it) } //操作的初始化值

            // Set after the init values so the remaining quantity is the last value written to
            // "num".
            taskFormValues.putAnyOfCrude("num", num)

            val action = UrlHelper.operationDetailToTaskUrl

            val submits = mapOf("installOrderDetail.id" to formValues.parseString("id"))

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", targetModuleId)
            intent.putExtra("VIEW_ID", targetViewId)
            intent.putExtra("FORM_VALUES", taskFormValues.toString())
            intent.putExtra("ENTER_URL", action)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submits.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText) //菜单名
            intent.putExtra("ENTER_OPERATION_ID", operation.id) //操作ID
            startActivity(intent)

        }
    }

    //评审操作方法
    private fun operationReviewMethod(operation: OperationModel) {
        var targetModuleId = operation.viewModuleId
        var targetViewId = operation.viewViewId
        // If either id is missing, both fall back to the built-in review add view, so this
        // operation never stops for lack of configuration.
        if (targetModuleId.isEmpty() || targetViewId.isEmpty()) {
            targetModuleId = "review"
            targetViewId = "reviewMAdd"
        }
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, targetModuleId) {
            progressDialog.dismiss()
            it ?: return@getModule Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            if (!it.containsView(targetViewId)) return@getModule Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            // This local shadows the activity's formValues; the source record is always read
            // through this.formValues, and this object becomes the new form's initial values.
            val formValues = JSONObject()
            formValues.putAnyOfCrude(
                ModuleHelper.getSmallHumpModuleId(this.moduleId),
                this.formValues
            )
            moduleModel?.parseInitConditionsToInitValues(this.formValues)?.let { formValues.addAll(it) } //模块的初始化值
            operation.parseInitConditionsToInitValues(this.formValues)?.let { formValues.addAll(it) } //操作的初始化值

            // An empty submitUrl passes an empty ENTER_URL instead of building a URL from nothing.
            val action = if (operation.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(operation.submitUrl)
            // moduleId here is the activity's own module, so the review is linked to this record's
            // module and id.
            val submits = mapOf("module.moduleId" to moduleId, "linkId" to this.formValues.parseString("id"))

            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", targetModuleId)
            intent.putExtra("VIEW_ID", targetViewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", action)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", submits.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText) //菜单名
            intent.putExtra("ENTER_OPERATION_ID", operation.id) //操作ID
            startActivity(intent)
        }
    }

    //删除操作方法
    private fun operationDeleteMethod(operation: OperationModel) {
        val dialog = AlertDialog(this).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(LanguagesHelper.remindDeleteMessage)

        dialog.setNegativeButton(LanguagesHelper.remindCancel, operationDeleteCancelListener)
        // Deletion runs only from the confirm listener; cancel leaves the record untouched.
        dialog.setPositiveButton(LanguagesHelper.remindConfirm, operationDeleteConfirmListener(this, operation))
        dialog.show()
    }


    //删除日历事件
    internal fun deleteCalender() {
        if (!PermissionHelper.checkPerissionCalendar(this)) return //无权限或拒绝
        // Returns early only when the view is "ScheduleMview" and the module is not "schedule";
        // every other module and view pair goes on to the calendar lookup.
        if (moduleId != "schedule" && viewId == "ScheduleMview") return
        val title = formValues.parseString(
            "subject",
        )
        val startDate =
            formValues.parseString("planStartDate") ?: return
        val endDate = formValues.parseString("planEndDate")
        val desc = formValues.parseString("taskDesc")
        CalendarUtil.deleteCalendarEvent(
            this,
            title,
            startDate.toDateOfServiceFormat()!!.time,
            endDate.toDateOfServiceFormat()?.time,
                    desc
        )
    }

    //拍照操作方法
    private fun operationPhotographMethod(operation: OperationModel) {
        val intent = Intent(this, OutsideRecordPhotoListActivity::class.java)
        intent.putExtra("HOST_MODULE_ID", moduleId)
        intent.putExtra(
            "HOST_OBJECT_ID",
            formValues.parseString("id")
        )
        startActivity(intent)
    }

    //审批完成任务
    private fun operationCompleteTaskMethod(operation: OperationModel) {
        val dialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(
            this,
            "my_task_wf",
            operationCompleteTaskCallback(
                this,
                dialog,
                "my_task_wf",
                "myTaskWFMCompleteTask",
                operation
            )
        )
    }

    //查看对象数据打卡操作方法
    private fun operationLookObjectDataMethod(operation: OperationModel) {
        // This local shadows the activity's moduleId: it is the module named inside the record,
        // not the module of this screen.
        val moduleId = formValues.parseString("module.moduleId")
        if (moduleId.isEmpty()) return Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId, operationLookObjectDataCallback(this, progressDialog, moduleId))
    }

    //审批流程图形化查看
    private fun operationAuditProcessChartMethod(operationModel: OperationModel) {
        val action = UrlHelper.myTaskWFSearchProcessInstanceInfo

        val submits = mutableMapOf<String, Any?>(
            "id" to formValues.parseString(
                "id"
            ),
            "moduleId" to ModuleHelper.getUnderLineModuleId(moduleId),
        )
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(
            action,
            submits
        ) { success, data ->
            progressDialog.dismiss()
            // Both the request and the "success" flag in the response must be true before the
            // chart opens.
            if (!success || !data.parseBoolean("success")) return@requestOfBgThreadPost Global.showMessage(
                LanguagesHelper.hintFailedToGetAuditParam
            )
            val intent = Intent(
                this,
                ShowAuditProcessActivity::class.java,
            )
            intent.putExtra("PROCESS_DATA", data.toString())
            startActivity(intent)
        }
    }

    //查看位置
    private fun operationLocationMethod(operation: OperationModel) {
        // Kept on the activity because the map's result arrives later under request code 2009,
        // after this method has returned.
        currentOperation = operation
        val intent = Intent(this, BaiduMapActivity::class.java)
        intent.putExtra("ENTER_WORK_TYPE", 3)
        startActivityForResult(intent, 2009)
    }

    //查看运输轨迹
    private fun operationTransportLocusMethod(operation: OperationModel) {
        //加载运输轨迹数据
        val submits = mutableMapOf<String, Any?>().apply {
            put("isPaging", false)
            put("mainModuleId", moduleId)
            put("order", "DESC")
            put("sort", "dateCreated")
            put("isExcludeEmp", true)
        }
        // Outbound storage records are matched by "outStorage"; every other module uses
        // "object_id".
        if (moduleId == "out_storage") submits["outStorage"] = formValues.parseString("id")
        else submits["object_id"] = formValues.parseString("id")
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadData(
            "transportState",
            submits
        ) { success, data ->
            progressDialog.dismiss()
            val jsonArray = data.parseJSONArray("data")
            // An empty track list is reported as a load failure and the map is not opened.
            if (jsonArray.length() == 0) return@loadData Global.showMessage(
                LanguagesHelper.errorLoadTransportLocusFailure
            )
            val intent = Intent(this, BaiduMapActivity::class.java)
            intent.putExtra(
                "ENTER_WORK_TYPE",
                2
            )
            intent.putExtra(
                "TRANSPORT_LOCUS_DATA",
                jsonArray.toString()
            )
            startActivity(intent)
        }
    }

    //查看关联视图
    private fun operationLinkViewMethod(operation: OperationModel) {
        val linkId = formValues.parseString("linkId")
        val linkModuleId = formValues.parseString("module.moduleId")
        // Both the linked id and its module are required; nothing is loaded if either is empty.
        if (linkId.isEmpty() || linkModuleId.isEmpty()) return Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
        val progressDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, linkModuleId, operationLinkViewCallback(this, progressDialog, linkModuleId, linkId))
    }

    //打印这一条之打印单
    private fun operationPrintModelMethod(operation: OperationModel) {
        //打印表单数据
        val name = formValues.parseString(
            "name",
        ).let {
            // Records without a name use their subject as the printed title.
            if (it.isEmpty()) formValues.parseString("subject") else it
        }
        val id = formValues.parseString(
            "id",
        )
        val intent = Intent(this, PrintModelActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("OBJECT_ID", id)
        intent.putExtra("OBJECT_NAME", name)
        startActivity(intent)
    }
}
