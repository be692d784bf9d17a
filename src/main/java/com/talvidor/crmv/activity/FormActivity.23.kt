package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import java.io.File
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    var moduleId = ""
    var enterMenuText = ""
    var formValues: JSONObject = JSONObject()
    private var moduleModel: ModuleModel? = null
    private var currentOperation: OperationModel? = null

    private var ocrFilePath: File? = null
    private var ocrInitValues: JSONObject? = null // 标记OCR工具扫描图片产生的initValues, 用于新建时直接填入initValues

    private fun operationApplyAndApplyAuditMethod(operation: OperationModel) {
        val customerState = formValues.parseInt("customerState")
        val deptAllocateState = formValues.parseInt("deptAllocateState")
        // Apply is refused in every module unless customerState is 1 or 4.
        if (operation.operationId == "apply" && (customerState != 1 && customerState != 4)) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }
        if (moduleId == "public_customer") {
            if (operation.operationId == "apply" && ModuleHelper.existDeptCustomer && deptAllocateState != 1 && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
                return
            }
            // For public_customer, applyaudit passes if either state is 2. The dept_customer
            // branch below needs deptAllocateState 3 and customerState 2 together.
            if (operation.operationId == "applyaudit" && deptAllocateState != 2 && customerState != 2) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                return
            }
        } else if (moduleId == "dept_customer") {
            if (operation.operationId == "apply" && deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
                return
            }
            if (operation.operationId == "applyaudit" && (deptAllocateState != 3 || customerState != 2)) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotApplyingAndCannotApplyForAudit)
                return
            }
        }
        // Reached only after the checks above. With dept customers enabled and dept allocation at
        // 1, the apply goes through the allocation flow instead of the request below.
        if (operation.operationId == "apply" && ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            operationCustomerApplyAndAllocationMethod(operation)
            return
        }
        if (operation.operationId == "applyaudit") {
            // An applyaudit on a record with no owner takes its own path, so the ownerId sent
            // below is never "[]".
            val ownerId = formValues.parseString("owner.id")
            if (ownerId.isEmpty()) {
                operationCustomerApplyAuditMethod(operation)
                return
            }
        }
        val normalUrl = UrlHelper.getPublicCustomerValidateRecoverUrl()
        val map = mutableMapOf<String, Any> ()
        if (operation.operationId == "apply") {
            map["ownerId"] = LoginHelper.getAccountModel().id
        } else {
            // Apply sends the logged-in account id as is, while applyaudit wraps the record owner
            // id as a one-element list text, e.g. "7" becomes "[7]".
            map["ownerId"] = "[" + formValues.parseString("owner.id") + "]"
        }
        // Sends the current record as a one-element list text, e.g. id "42" becomes "[42]".
        map["customers"] = "[" + formValues.parseString("id") + "]"
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(normalUrl, map) { success, data ->
            dialog.dismiss()
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = data.parseString("msg")
                // Uses the server message when there is one, otherwise the generic failure text.
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    private fun operationAllocationMethod(operation: OperationModel) {
        val customerState = formValues.parseInt("customerState")
        val deptAllocateState = formValues.parseInt("deptAllocateState")
        if (customerState != 1 && customerState != 4) {
            Global.showMessage(LanguagesHelper.hintCustomerIsNotInIdleStateAndCannotApply)
            return
        }
        if (moduleId == "public_customer") {
            if (ModuleHelper.existDeptCustomer && deptAllocateState != 1) {
                Global.showMessage(LanguagesHelper.hintDeptAllocationIsNotInIdleStateAndCannotApply)
                return
            }
        } else if (moduleId == "dept_customer") {
            if (deptAllocateState != 3) {
                Global.showMessage(LanguagesHelper.hintCustomerIsNotAllocatedToTheDeptAndCannotApply)
                return
            }
        }
        // Stored before the picker opens. The request code 2008 is the only other value that comes
        // back with the result.
        currentOperation = operation
        // From here on moduleId is this local target module for the picker, not the property. The
        // state checks above still read the property.
        val moduleId: String
        val viewId: String
        if (ModuleHelper.existDeptCustomer && deptAllocateState == 1) {
            moduleId = "dept"
            viewId = "deptMList"
        } else {
            moduleId = "employee"
            viewId = "employeeMList"
        }
        val intent = Intent(this, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("SELECT_TYPE", 1)

        startActivityForResult(intent, 2008)
    }

    private fun operationRecoverMethod(operation: OperationModel) {
        val customerState = formValues.parseInt("customerState")
        val deptAllocateState = formValues.parseInt("deptAllocateState")
        // Recovery is refused when the customer and the dept allocation are both idle, or when
        // either one is in state 2.
        if ((customerState == 1 || customerState == 4) && deptAllocateState == 1) {
            Global.showMessage(LanguagesHelper.hintCustomerIsInIdleStateAndCannotRecover)
            return
        }
        if (customerState == 2 || deptAllocateState == 2) {
            Global.showMessage(LanguagesHelper.hintCustomerIsApplyingAndCannotRecover)
            return
        }
        // 收回
        val normalUrl = UrlHelper.getPublicCustomerRecoverUrl()
        val map = mutableMapOf<String, Any> ()
        map["customers"] = "[" + formValues.parseString("id") + "]"
        map["moduleId"] = ModuleHelper.getUnderLineModuleId(moduleId)
        if (enterMenuText.isNotEmpty())
            map["menuText"] = enterMenuText
        map["operationId"] = operation.id
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(normalUrl, map) { success, data ->
            dialog.dismiss()
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                loadFormValues()
            } else {
                val msg = data.parseString("msg")
                Global.showMessage(if (msg.isEmpty()) LanguagesHelper.errorOperationFailure else msg)
            }
        }
    }

    private fun operationDataModifyMethod(operation: OperationModel) {
        // 检查该模块的数据变更视图是否配置了
        val addViewModel = moduleModel?.getViewModel(operation.viewViewId)
        if (addViewModel == null) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        // 获取完数据变更模块后,再获取此模块的新增视图,用于动态添加字段到数据变更模块
        val context: Context = this
        val dialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(context, "data_modify") { model ->
            dialog.dismiss()
            val dataModifyViewModel = model?.getViewModel("dataModifyMAdd")
            val originalFieldSet = dataModifyViewModel?.fieldSet ?: emptyList()
            // addViewModel was captured before the async fetch. If data_modify or its
            // dataModifyMAdd view is missing, the original field set is empty.
            moduleModel?.setViewOfDataModify(addViewModel.title, addViewModel.fieldSet, originalFieldSet)
            val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MCDataModify"
            val enterUrl = UrlHelper.insertRecordUrl("dataModify")
            val params = mutableMapOf<String, Any> ()
            params["objectId"] = formValues.parseString("id")
            // this.moduleId is the property here, since this method declares no local of the same
            // name.
            params["dataModifyModuleId"] = this.moduleId
            params["moduleId"] = "data_modify"
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", this.moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", enterUrl)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", params.toJSONObject().toString())
            intent.putExtra("FORM_OPERATION_TYPE", 5)
            intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivityForResult(intent, 2007)
        }
    }

    private fun operationEditDataModifyMethod(operation: OperationModel) {
        val addViewModel = moduleModel?.getViewModel("dataModifyMAdd")
        val originalFieldSet = addViewModel?.fieldSet ?: emptyList()
        // This local moduleId is the source module stored on the record and shadows the property.
        // An empty value stops the flow before any module is fetched.
        val moduleId = formValues.parseString("module.moduleId")
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintMissingConfigurationParameters)
            return
        }
        val context: Context = this
        val dialog = WaitDialog.showProgressDialog(context, "")
        ModuleHelper.getModule(context, moduleId) { model ->
            dialog.dismiss()
            if (model == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            val sourceViewModel = model.getViewModel(ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd")
            if (sourceViewModel == null) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }
            val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MCDataModify"
            model.setViewOfDataModify(sourceViewModel.title, sourceViewModel.fieldSet, originalFieldSet)
            val enterUrl = UrlHelper.insertRecordUrl("dataModify")
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", formValues.toString())
            intent.putExtra("ENTER_URL", enterUrl)
            intent.putExtra("FORM_OPERATION_TYPE", 1)
            intent.putExtra("ENTER_OPERATION_ID", operation.id)
            startActivity(intent)
        }
    }

    private fun operationInsertAndCopyMethod(operation: OperationModel) {
        var moduleId = ""
        var viewId = ""
        // An operation configured for mobile uses its own view target, which overrides the
        // operationId defaults below.
        if (operation.enableMobile) {
            moduleId = operation.viewModuleId
            viewId = operation.viewViewId
        } else if (operation.operationId == "follow") {
            moduleId = this.moduleId + "_follow"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "revisit") {
            moduleId = this.moduleId + "_revisit"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "feedback") {
            moduleId = this.moduleId + "_feed_back"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "financeincome") {
            moduleId = this.moduleId + "_income"
            viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MAdd"
        } else if (operation.operationId == "createfareclaims") {
            moduleId = "fare_claims"
            viewId = "fareClaimsMAdd"
        }
        // Any operationId not listed above leaves both ids empty and ends in the not-configured
        // hint.
        if (moduleId.isNotEmpty() && viewId.isNotEmpty()) {
            val context: Context = this
            val dialog = WaitDialog.showProgressDialog(context, "")
            ModuleHelper.getModule(context, moduleId) { model ->
                dialog.dismiss()
                if (model == null) {
                    Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                    return@getModule
                }
                if (!model.containsView(viewId)) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                    return@getModule
                }
                var initValues: JSONObject
                if (operation.optType == OperationModel.OperationType.COPY) {
                    // Copy starts from a clone of the current record without its id, so the target
                    // form gets no id from it.
                    initValues = formValues.clone()
                    initValues.remove("id") // 复制时移除id字段
                } else {
                    initValues = JSONObject()
                    // 新建时以小驼峰的当前模块Id放入当前记录的值
                    initValues.putAnyOfCrude(ModuleHelper.getSmallHumpModuleId(this.moduleId), formValues)
                    val moduleIdInitValues = moduleModel?.parseInitConditionsToInitValues(formValues)
                    moduleIdInitValues?.let { initValues.addAll(it) }
                    val initConditionsValues = operation.parseInitConditionsToInitValues(formValues)
                    initConditionsValues?.let {
                        initValues.addAll(initConditionsValues)
                    }
                    // 拜访时指定拜访类型
                    if (operation.operationId == "revisit")
                        initValues.putAnyOfCrude("revisitType", 6)
                    // 新建发票报销
                    if (operation.operationId == "createfareclaims") {
                        // Wraps the current record as a one-element JSON array, e.g. {"id":1}
                        // becomes [{"id":1}].
                        val list = listOf(formValues).toString().toJSONArray()
                        initValues.putAnyOfCrude("detail", list)
                    }
                    // OCR values are merged after all other init values and then cleared, so they
                    // apply to a single new form only.
                    if (ocrInitValues != null) {
                        initValues.addAll(ocrInitValues!!.clone())
                        ocrInitValues = null // 用后清空
                    }
                }
                var submitUrl = ""
                if (operation.submitUrl.isNotEmpty())
                    submitUrl = UrlHelper.getNormalUrl(operation.submitUrl)
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", initValues.toString())
                intent.putExtra("ENTER_URL", submitUrl)
                intent.putExtra("FORM_OPERATION_TYPE", 1)
                intent.putExtra("ENTER_MENU_TEXT", enterMenuText)
                intent.putExtra("ENTER_OPERATION_ID", operation.id)
                startActivity(intent)
            }
        } else Global.showMessage(LanguagesHelper.hintViewNotConfigure)
    }

    private fun operationOCRMethod(operation: OperationModel) {
        val dialog = ActionSheetDialog2(this)
        dialog.addAction(LanguagesHelper.sheetCamera) {
            val file = ExternalStorageHelper.createPhotoPath(this)
            // The target file is kept on the activity, because only request code 2012 and the
            // result intent come back.
            ocrFilePath = file
            val intent = PhotoHelper.goCamera(this, file)
            // When no camera intent is available, nothing is launched and currentOperation is left
            // unchanged.
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, 2012)
            }
        }
        dialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            var intent = PhotoHelper.goAlbum(this)
            if (intent != null) {
                currentOperation = operation
                startActivityForResult(intent, 2013)
            }
        }
        dialog.show()
    }

    private fun operationOutPageMethod(operation: OperationModel) {
        val normalUrl = operation.submitUrl
        // Unlike the insert flow, this URL is used exactly as configured and is not passed through
        // UrlHelper.
        if (normalUrl.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            return
        }
        var fullUrl = normalUrl
        val params = operation.parseInitConditionsToParameters(formValues)
        // Picks the joiner from whether the URL already has a query. Example: "a/b" with {x: 1, y:
        // 2} becomes "a/b?x=1&y=2". With no parameters, the trailing "?" or "&" is stripped again
        // below.
        fullUrl += if (normalUrl.contains("?")) "&" else "?"
        params.forEach { (key, value) ->
            fullUrl += key + "=" + value + "&"
        }
        if (fullUrl.endsWith("&")) {
            fullUrl = fullUrl.removeSuffix("&")
        } else if (fullUrl.endsWith("?")) {
            fullUrl = fullUrl.removeSuffix("?")
        }
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("ENTER_URL", fullUrl)
        startActivity(intent)
    }
}
