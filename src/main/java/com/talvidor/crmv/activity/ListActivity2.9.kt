package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.BadgerManager
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.NotifyHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

/**
 * Screen that runs batch operations on the selected rows of a module list. Each handler reads row
 * ids from the "id" field and usually opens FormActivity for the chosen operation.
 */
class ListActivity2 : Activity() {
    var moduleId: String = ""
    var moduleModel: ModuleModel? = null
    var menuModel: MenuModel? = null
    var listRefreshLayout: SmartRefreshLayout? = null

    internal fun batchOperationOutsideRecordMethod(operationModel: OperationModel,
                                                   list: List<JSONObject>) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        // The lambda parameter shadows the moduleModel property. The view check below uses the
        // fetched "outsite_record" module, not this list's module.
        ModuleHelper.getModule(this, "outsite_record", { moduleModel: ModuleModel? ->
            waitDialog.dismiss()
            //关闭视图
            closeBatchOperationView()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            } else {
                //配置文件有没有问题
                val view = when (operationModel.operationId) {
                    "signout" -> "outsiteRecordSignout"
                    "reach" -> "outsiteRecordReach"
                    "depart" -> "outsiteRecordDepart"
                    else -> "outsiteRecordSignOn"
                }
                if (!moduleModel.containsView(view)) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                } else {
                    val url = when (operationModel.operationId) {
                        "signout" -> UrlHelper.insertSignOutRecordUrl(moduleId)
                        "reach" -> UrlHelper.insertReachRecordUrl(moduleId)
                        "depart" -> UrlHelper.insertDepartRecordUrl(moduleId)
                        else -> UrlHelper.insertSignOnRecordUrl(moduleId)
                    }
                    val ids = list.map { it.parseString("id") }
                    // The ids go in as the string form of a JSON array, so the submit parameters
                    // carry a string. Two rows give {"ids":"[\"a\",\"b\"]"}.
                    val formVaue = mapOf("ids" to ids.toJSONArray().toString())
                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("MODULE_ID", "outsite_record")
                    intent.putExtra("VIEW_ID", view)
                    intent.putExtra("ENTER_URL", url)
                    intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
                    intent.putExtra("FORM_OPERATION_TYPE", 1)
                    intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                    intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                    startActivity(intent)
                }
            }
        })
    }

    internal fun batchOperationCompleteTaskMethod(operationModel: OperationModel,
                                                  list: List<JSONObject>) {
        //关闭视图
        closeBatchOperationView()
        //判断布局有没有问题
        if (operationModel.viewViewId.isEmpty() || moduleModel != null && !moduleModel!!.containsView(
                        operationModel.viewViewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        } else {
            if (operationModel.submitUrl.isEmpty()) {
                Global.showMessage(LanguagesHelper.hintURLNotConfigure)
            } else {
                val url = UrlHelper.getNormalUrl(operationModel.submitUrl)
                val taskIds = list.map { it.parseString("id") }
                // Unlike the modify path, the id list is passed as a list, not pre-serialised to a
                // string.
                val formVaue = mapOf("taskIds" to taskIds)
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", operationModel.viewViewId)
                intent.putExtra("ENTER_URL", url)
                intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
                intent.putExtra("FORM_OPERATION_TYPE", 2)
                intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                (this as Activity).startActivity(intent)
            }
        }
    }

    private fun batchOperationTransferMethod(operationModel: OperationModel,
                                             list: List<JSONObject>) {
        // Only "customer" has a dedicated transfer form. Other modules reuse the modify flow.
        if (moduleId != "customer") {
            batchOperationModifyMethod(operationModel, list)
        } else {
            val waitDialog = WaitDialog.showProgressDialog(this, "")
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.customerTransferObjectUrl,
                    null,
                    { b: Boolean, jsonObject: JSONObject ->
                        waitDialog.dismiss()
                        closeBatchOperationView()
                        moduleModel?.setViewOfCustomerTransferObject(jsonObject)
                        val url = UrlHelper.transferUrl(moduleId)
                        val customerIds = list.map { it.parseString("id") }
                        val formVaue = mapOf("customerIds" to customerIds)
                        val intent = Intent(this, FormActivity::class.java)
                        intent.putExtra("MODULE_ID", moduleId)
                        intent.putExtra("VIEW_ID", "customerMTransferObject")
                        intent.putExtra("ENTER_URL", url)
                        intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
                        intent.putExtra("FORM_OPERATION_TYPE", 2)
                        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                        startActivity(intent)
                    })
        }
    }

    private fun batchOperationCreateFareClaimsMethod(operationModel: OperationModel,
                                                     list: List<JSONObject>) {
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, "fare_claims", { moduleModel: ModuleModel? ->
            waitDialog.dismiss()
            //关闭视图
            closeBatchOperationView()
            if (moduleModel == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            } else {
                //配置文件有没有问题
                if (!moduleModel.containsView("fareClaimsMAdd")) {
                    Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                } else {
                    // Whole row objects go in as FORM_VALUES "detail", not ids as submit
                    // parameters. No ENTER_URL is set.
                    val formVaue = mapOf("detail" to list.toJSONArray())
                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("MODULE_ID", "fare_claims")
                    intent.putExtra("VIEW_ID", "fareClaimsMAdd")
                    intent.putExtra("FORM_VALUES", formVaue.toJSONObject().toString())
                    intent.putExtra("FORM_OPERATION_TYPE", 1)
                    intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
                    intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
                    startActivity(intent)
                }
            }
        })
    }

    internal fun batchOperationToReadMethod(operationModel: OperationModel,
                                            list: List<JSONObject>) {
        val ids = list.map { it.parseString("id") }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        NotifyHelper.notifyToRead(ids, {
            waitDialog.dismiss()
            closeBatchOperationView()
            // The stored count is reduced by the number of ids before the result flag is checked,
            // and no lower bound is applied. With 5 stored and 3 ids, 2 is saved and shown on the
            // badge.
            val num = getSharedPreferences("GG_BadgerNum", 0).getInt("BagerNum", 0) - ids.size
            val editor = getSharedPreferences("GG_BadgerNum", 0).edit()
            editor.putInt("BagerNum", num)
            // commit() writes synchronously, so the saved value matches the badge set next.
            editor.commit()
            BadgerManager.setBadgeNum1(this, num)
            if (it) {
                Global.showMessage(LanguagesHelper.hintOperationSuccess)
                listRefreshLayout?.autoRefresh()
            } else {
                Global.showMessage(LanguagesHelper.errorOperationFailure)
            }
        })
    }

    private fun batchOperationSelectListMultiFieldMethod(operationModel: OperationModel,
                                                         list: List<JSONObject>) {
        // All selected rows go back to the caller as one JSON array string, and this screen
        // finishes.
        val intent = Intent()
        intent.putExtra("FIELD_VALUE", list.toJSONArray().toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    internal fun batchOperationSKMethod(operationModel: OperationModel,
                                        list: List<JSONObject>) {
        val module = operationModel.viewModuleId
        val view = operationModel.viewViewId
        // A row whose init conditions give null still adds an empty object, so "detail" has one
        // entry per selected row. Three rows give three entries.
        val list2 = list.map { operationModel.parseInitConditionsToInitValues(it) ?: JSONObject() }
        val formValue = JSONObject()
        formValue.putAny("detail", list2.toJSONArray())
        // An empty submitUrl is passed through as an empty ENTER_URL rather than normalised.
        val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(
                operationModel.submitUrl)
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", module)
        intent.putExtra("VIEW_ID", view)
        intent.putExtra("FORM_VALUES", formValue.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        startActivity(intent)
        // Here the batch view is closed after the form starts. Most other handlers close it first.
        closeBatchOperationView()
    }

    private fun batchOperationFareMethod(operationModel: OperationModel,
                                         list: List<JSONObject>) {
        val module = operationModel.viewModuleId
        val view = operationModel.viewViewId
        val list2 = list.map { operationModel.parseInitConditionsToInitValues(it) ?: JSONObject() }
        val formValue = JSONObject()
        formValue.putAny("detail", list2.toJSONArray())
        val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(
                operationModel.submitUrl)
        val intent = Intent(this, FormActivity::class.java)
        intent.putExtra("MODULE_ID", module)
        intent.putExtra("VIEW_ID", view)
        intent.putExtra("FORM_VALUES", formValue.toString())
        intent.putExtra("ENTER_URL", url)
        intent.putExtra("FORM_OPERATION_TYPE", 1)
        intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
        intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
        startActivity(intent)
        closeBatchOperationView()
    }
    
    internal fun batchOperationDeleteMethod(onerationModel: OperationModel,
                                            list: List<JSONObject>) {
        // Deletion happens only through the confirm listener, which receives the rows and
        // operation.
        AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindBatchDeleteRecordMessage).setNegativeButton(LanguagesHelper.remindCancel, DeleteCancelClickListener).setPositiveButton(LanguagesHelper.remindConfirm, DeleteConfirmClickListener(this, list, onerationModel)).show()
    }
    
    private fun batchOperationModifyMethod(operationModel: OperationModel,
                                           list: List<JSONObject>) {
        //关闭视图
        closeBatchOperationView()
        //判断布局有没有问题
        if (operationModel.viewViewId.isEmpty() || moduleModel != null && !moduleModel!!.containsView(
                        operationModel.viewViewId)) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
        } else {
            val url = if (operationModel.submitUrl.isEmpty()) "" else UrlHelper.getNormalUrl(
                    operationModel.submitUrl)
            val ids = list.map { it.parseString("id") }
            val formVaue = mapOf("ids" to ids.toJSONArray().toString())
            val intent = Intent(this, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", operationModel.viewViewId)
            intent.putExtra("ENTER_URL", url)
            intent.putExtra("ENTER_SUBMIT_PARAMETERS", formVaue.toJSONObject().toString())
            // Each handler picks its own FORM_OPERATION_TYPE: 1, 2 or 4 here.
            intent.putExtra("FORM_OPERATION_TYPE", 4)
            intent.putExtra("ENTER_MENU_TEXT", menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", operationModel.id)
            // A result handler must match request code 1006 to react when this form returns.
            startActivityForResult(intent, 1006)
        }
    }

    /**
     * Holds the selection for the label flow between this call and the label view. Each batchlabel
     * run replaces it.
     */
    private var ids: List<String> = listOf()
    private fun batchOperationConfirmUpdateMethod(operationModel: OperationModel,
                                                  list: List<JSONObject>) {
        closeBatchOperationView()
        // "batchlabel" skips the confirm dialog and opens the label view with the saved ids.
        if (operationModel.operationId == "batchlabel") {
            ids = list.map { it.parseString("id") }
            initAddMarkView()
        } else {
            val confirmText = operationModel.confirmText
            // An empty confirmText falls back to a generic message built from the operation's
            // text.
            val msg = if (confirmText.isEmpty()) LanguagesHelper.remindCustomConfirmMessage(
                    operationModel.text) else confirmText
            AlertDialog(this).builder().setTitle(LanguagesHelper.remindRemind).setMsg(msg).setNegativeButton(LanguagesHelper.remindCancel, ConfirmUpdateCancelClickListener).setPositiveButton(LanguagesHelper.remindConfirm, ConfirmUpdateConfirmClickListener(this, operationModel, list)).show()
        }
    }



}
