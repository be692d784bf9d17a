package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    /*---------------------------------------解析 参数--------------------------------------------*/
    /** 模块id */
    private var moduleId = ""

    /** 表单值数据 */
    private var formValues = JSONObject()

    /** 进入时当前 菜单的名称 */
    private var enterMenuText = ""

    /** 我的任务 关联的wfTaskId */
    private var myTaskWFTaskId = ""

    /* ----------------------------------------子方法------------------------------------------ */
    /**
     * 推荐人或转交人dialog选择sheet中选择人回调后的操作
     * @param operation 选择推荐人或转交人的 操作对象
     * @param records 选择的人员 数据
     */
    private fun operationSelectedRecordMethod1(
        operation: OperationModel,
        records: List<JSONObject>
    ) {
        val url = UrlHelper.myTaskWFDelegateTasksUrl //请求url
        var delegateEmployee = "" //请求参数 delegateEmployee
        // Each selected id is wrapped in brackets and the pieces are joined with commas, e.g. ids
        // 5 and 7 give "[5],[7]". An empty list sends an empty string.
        for (item in records) {
            if (delegateEmployee.isNotEmpty()) {
                delegateEmployee = "$delegateEmployee,"
            }
            delegateEmployee = delegateEmployee + "[" + item.parseString("id") + "]"
        }
        val params: MutableMap<String, Any> = mutableMapOf()
        params["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            params["menuText"] = enterMenuText
        }
        params["operationId"] = operation.id
        // The single task id is sent as a bracketed list. An empty myTaskWFTaskId gives "[]".
        params["taskIds"] = "[$myTaskWFTaskId]"
        params["delegateEmployee"] = delegateEmployee
        // Type 1 is the value that operationSelectedRecordMethod sends for jointCheckupTask.
        params["type"] = 1

        //请求
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        // The wait dialog is dismissed before either outcome is handled, so it never stays open
        // after a reply.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonObj ->
            progressDialog.dismiss()
            if (success && jsonObj.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // On success the screen returns RESULT_OK and closes, while the single-record
                // methods reload the form instead.
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                val msg = jsonObj.parseString("msg")
                // Falls back to the generic failure text when the server gives no message.
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * 推荐人或转交人dialog 选择sheet中选择人后的回调操作
     * @param operation 选择推荐人或转交人的 操作对象
     * @param record 当前选择的 数据
     */
    private fun operationSelectedRecordMethod(
        operation: OperationModel,
        record: JSONObject
    ) {
        val url: String = when {
            operation.operationId == "transfer" -> {
                UrlHelper.transferUrl(moduleId) //“转交”按钮请求的url
            }
            operation.operationId == "allocate" -> {
                UrlHelper.allocateUrl(moduleId) //“分配”按钮请求的url
            }
            operation.operationId == "jointCheckupTask" || operation.operationId == "transferHandleTask" -> {
                //审批流的联审和转交 的url与推荐人一样
                UrlHelper.myTaskWFDelegateTasksUrl
            }
            else -> ""
        }
        // An operationId outside the three branches returns without a request or a wait dialog.
        if (url.isEmpty()) {
            return
        }
        //请求参数
        val params: MutableMap<String, Any> = mutableMapOf()
        params["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            params["menuText"] = enterMenuText
        }
        params["operationId"] = operation.id
        if (operation.operationId == "transfer") { //转交
            // The dept_customer module expects a bracketed customers list and deptId, where other
            // modules expect id and owner.
            if (moduleId == "dept_customer") {
                //公海
                params["customers"] = "[" + formValues.parseString("id") + "]"
                params["deptId"] = record.parseString("id")
            } else {
                params["id"] = formValues.parseString("id")
                params["owner"] = record.parseString("id")
            }
        } else if (operation.operationId == "allocate") { //分配
            params["id"] = formValues.parseString("id")
            params["owner"] = record.parseString("id")
        } else if (operation.operationId == "jointCheckupTask"
            || operation.operationId == "transferHandleTask"
        ) { //审批流的联审和转交
            params["taskIds"] = "[$myTaskWFTaskId]"
            params["delegateEmployee"] = record.parseString("id")
            // jointCheckupTask sends type 1 and transferHandleTask sends type 2, on the same URL.
            params["type"] = if (operation.operationId == "jointCheckupTask") 1 else 2
        }

        //请求
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonObj ->
            progressDialog.dismiss()
            if (success && jsonObj.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // The form is reloaded rather than closed, so the page shows the new owner or
                // state.
                loadFormValues()
            } else {
                val msg = jsonObj.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * 分配dialog选择sheet中选择人回调 后的操作
     * @param operation 选择推荐人或者转交人的 操作对象
     * @param record 当前选择的 数据
     */
    private fun operationSelectedRecordAllocationMethod(
        operation: OperationModel,
        record: JSONObject
    ) {
        // When deptAllocateState is 1, a claim request already exists, so the validation call is
        // skipped and the claim or allocation request is sent directly.
        if (formValues.parseInt("deptAllocateState") == 1) {
            //操作之前存在申领申请
            operationCustomerApplyAndAllocationMethod(operation, record)
            return
        }
        //先调校验的接口，是否可以分配
        val url = UrlHelper.publicCustomerValidateRecoverUrl //“分配验证”url
        val params: MutableMap<String, Any> = mutableMapOf()
        params["ownerId"] = record.parseString("id")
        params["customers"] = "[" + formValues.parseString("id") + "]"
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        // The callback gets operation and record so it can continue the allocation once validation
        // passes.
        HttpRequestHelper.requestOfBgThreadPost(
            url,
            params,
            operationSelectedRecordAllocationCallback(this, progressDialog, operation, record)
        )
    }

    /**
     * 客户申领 或 分配
     * @param operation 客户申领 或 分配 的操作对象
     * @param record 分配时选择的人员数据
     */
    internal fun operationCustomerApplyAndAllocationMethod(
        operation: OperationModel,
        record: JSONObject? = null
    ) {
        //请求
        val url =
            if (operation.operationId == "apply") {
                UrlHelper.publicCustomerApplyUrl
            } else {
                // Any operationId other than "apply" uses the allocation URL.
                UrlHelper.publicCustomerAllocationUrl
            }
        val params: MutableMap<String, Any> = mutableMapOf()
        // ownerId is sent only for "allocation". A null record sends an empty ownerId.
        if (operation.operationId == "allocation") {
            val ownerId = record?.parseString("id") ?: ""
            params["ownerId"] = ownerId
        }
        // The current record id is sent as a one-item bracketed list, e.g. "[12]".
        params["customers"] = "[" + formValues.parseString("id") + "]"
        params["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty()) {
            params["menuText"] = enterMenuText
        }
        params["operationId"] = operation.id
        val progressDialog = WaitDialog.showProgressDialog((this), "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonObj ->
            progressDialog.dismiss()
            if (success && jsonObj.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                // Reloading refreshes state fields such as deptAllocateState that the next action
                // reads.
                loadFormValues()
            } else {
                val msg = jsonObj.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    /**
     * 申领审核：弹出“通过”、“不通过”选项
     * @param operation 审核申领 的操作对象
     */
    internal fun operationCustomerApplyAuditMethod(operation: OperationModel) {
        // Both choices carry the same operation, so pass and fail differ only in their callback.
        val dialog = ActionSheetDialog2(this)
        dialog.addAction(
            LanguagesHelper.sheetAdopt,
            operationCustomerApplyAuditCallback1(this, operation)
        )
        dialog.addAction(
            LanguagesHelper.sheetNotAdopt,
            operationCustomerApplyAuditCallback2(this, operation)
        )
        dialog.show()
    }

    /**
     * 提交发起位置
     * @param operation 操作对象
     * @param geoInfo 位置信息
     */
    private fun operationSubmitLocationMethod(
        operation: OperationModel,
        geoInfo: JSONObject
    ) {
        val completeDialog = AlertDialog(this).builder()
            .setTitle(LanguagesHelper.remindRemind)
            .setMsg(LanguagesHelper.remindSubmitLocationMessage)
        // The cancel callback takes no arguments and does not depend on geoInfo. Only the confirm
        // callback receives geoInfo.
        completeDialog.setNegativeButton(
            LanguagesHelper.remindCancel,
            operationSubmitLocationCallback1
        )
        completeDialog.setPositiveButton(
            LanguagesHelper.remindConfirm,
            operationSubmitLocationCallback2(this, geoInfo)
        )
        completeDialog.show()
    }


    /**
     * 设置子listView(如 日志、话题等列表)
     */
    private fun initListView() {
    }


    /**
     * 推荐列表
     * @param operation 推荐列表 对应的操作
     */
    private fun operationCommentListMethod(operation: OperationModel) {
    }

    override fun onPrintCallback(i: Int) {
        print(i)
    }

    override fun onVersion(p0: String?) {
        print(p0)
    }

    /**
     * 分享
     * @param operation 分享 对应的操作
     */
    private fun operationShareMethod(operation: OperationModel) {
    }


    /** 表单查看或编辑时 */
    enum class FormOperationType {
        LOOK_FORM, // 查看
        INSERT, // 新建
        UPDATE, // 修改
        SAVE_FORM, // 保存为表单
        BATCH_UPDATE, // 批量修改
        DATA_MODIFY // 采集原始数据
    }

    companion object

}
