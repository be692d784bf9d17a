package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.MenuModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * List screen that also runs the card-scan and OCR flows. currentOperation holds the operation in
 * progress across the async upload, parse and search steps. Each step clears it once it reaches an
 * end state.
 */
class ListActivity2 : Activity() {

    var moduleId = ""
    private var leftSwipeRecord: JSONObject? = null
    var menuModel: MenuModel? = null
    private var enterInitValues: JSONObject? = null
    var ocrInitValues: JSONObject? = null
    private var currentOperation: OperationModel? = null

    /**
     * first holds the values used for customer forms and second the values used for contact forms.
     */
    var scanCardResultData: kotlin.Pair<JSONObject?, JSONObject?>? = null

    private fun scanCardSearchCustomerResultEvent(recordData: JSONObject) {
        if (moduleId == "contact") {
            // When second is present this is the same object, not a copy, so the customer fields
            // written here stay in scanCardResultData.
            val parameters = scanCardResultData?.second ?: JSONObject()
            parameters.putAny("customer.id", recordData.parseString("id"))
            parameters.putAny("customer.name", recordData.parseString("name"))
            this.scanCardAddContactEvent(parameters)
            return
        }

        //判断是否是拥有者
        val isOwner = (recordData.parseInt("owner.id") == LoginHelper.accountModel.id)

        val actionSheet = ActionSheetDialog2(this)

        if (isOwner) {
            actionSheet.addAction(LanguagesHelper.sheetUpdateCustomer) {
                //修改客户
                val customerParameters = recordData

                scanCardResultData?.first?.toMap()?.forEach { key, value ->
                    customerParameters.putAny(key, value)
                }

                scanCardUpdateCustomerEvent(customerParameters)
            }

            actionSheet.addAction(LanguagesHelper.sheetAddCustomer) {
                //新建客户
                val customerParameters = scanCardResultData?.first ?: JSONObject()
                this.scanCardAddCustomerEvent(customerParameters)
            }
        }

        //新建联系人
        actionSheet.addAction(LanguagesHelper.sheetAddContact) {
            val contactParameters = scanCardResultData?.second ?: JSONObject()

            contactParameters.putAny("customer.id", recordData.parseString("id"))
            contactParameters.putAny("customer.name", recordData.parseString("name"))

            this.scanCardAddContactEvent(contactParameters)
        }

        actionSheet.show()

    }

    private fun scanCardUpdateCustomerEvent(customerData: JSONObject) {
        val moduleId = "customer"
        val viewId = "customermedit"

        // The dialog is dismissed first in the callback, so it closes whether or not the module
        // and view checks pass.
        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        ModuleHelper.getModule(this@ListActivity2, moduleId) { module ->
            dialog.dismiss()

            if (null == module) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val containsView = module.containsView(viewId)
            if (!containsView) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }


            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", customerData.toString())
            // 2 opens the form for editing, while the add paths use 1. Edit is started without a
            // request code, so no result comes back here.
            intent.putExtra("FORM_OPERATION_TYPE", 2)

            intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")

            startActivity(intent)
        }
    }

    private fun scanCardAddCustomerEvent(customerData: JSONObject) {
        val moduleId = "customer"
        val viewId = "customermadd"

        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        ModuleHelper.getModule(this@ListActivity2, moduleId) { module ->
            dialog.dismiss()

            if (null == module) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val containsView = module.containsView(viewId)
            if (!containsView) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            if (null != this@ListActivity2.enterInitValues) {
                customerData.addAll(enterInitValues ?: JSONObject())
            }

            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", customerData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)

            intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")

            // Request code 1002 is shared by all add-customer and add-contact forms.
            startActivityForResult(intent, 1002)
        }
    }

    private fun scanCardAddContactEvent(contactData: JSONObject) {
        val moduleId = "contact"
        val viewId = "contactmadd"

        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        ModuleHelper.getModule(this@ListActivity2, moduleId) { module ->
            dialog.dismiss()

            if (null == module) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }

            val containsView = module.containsView(viewId)
            if (!containsView) {
                Global.showMessage(LanguagesHelper.hintViewNotConfigure)
                return@getModule
            }

            if (null != this@ListActivity2.enterInitValues) {
                contactData.addAll(enterInitValues ?: JSONObject())
            }

            val intent = Intent(this@ListActivity2, FormActivity::class.java)
            intent.putExtra("MODULE_ID", moduleId)
            intent.putExtra("VIEW_ID", viewId)
            intent.putExtra("FORM_VALUES", contactData.toString())
            intent.putExtra("FORM_OPERATION_TYPE", 1)

            intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
            intent.putExtra("ENTER_OPERATION_ID", "scanCard")

            startActivityForResult(intent, 1002)
        }
    }

    private fun ocrUnloadPicture(filePath: String) {
        // An empty path or missing file returns with no message and leaves currentOperation
        // unchanged.
        if (filePath.isNotEmpty() && (File(filePath)).exists()) {
            val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

            HttpRequestHelper.uploadImage(this@ListActivity2, filePath) { success, serverResult ->
                dialog.dismiss()

                if (success && serverResult.parseBoolean("success")) {
                    val fileData = JSONObject()
                    // The id is "<account id>-<current millis>-01". For example, account 42 gives
                    // "42-<millis>-01".
                    fileData.putAnyOfCrude("id", "${LoginHelper.accountModel.id}-${Date().time}-01")
                    fileData.putAnyOfCrude("name", serverResult.parseString("serverFile"))
                    fileData.putAnyOfCrude("orgName", serverResult.parseString("orgName"))

                    this@ListActivity2.ocrParsePicture(fileData)
                } else {
                    Global.showMessage(LanguagesHelper.errorFileUploadFailure)
                    // Clearing the operation on failure keeps a later result from running the
                    // wrong operation.
                    this@ListActivity2.currentOperation = null
                }
            }
        }
    }

    private fun ocrParsePicture(fileData: JSONObject) {
        val operation = this@ListActivity2.currentOperation
        // With no operation in progress the parse step does nothing.
        if (operation != null) {
            //组织url
            val url = UrlHelper.ocrParseUrl

            val parameters = LinkedHashMap<String, Any?>()
            parameters["ocrType"] = operation.ocrType
            // A one-item Kotlin list prints as "[" + the object's JSON + "]", so the server
            // receives a JSON array text.
            parameters["ocrFile"] = listOf(fileData).toString()

            //弹出提示
            val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

            //开始识别
            HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, serverResult ->
                dialog.dismiss()

                if (success && serverResult.parseBoolean("success")) {
                    var resultData = serverResult.parseJSONObject("data").clone()

                    val conditionMapping = operation.parseInitConditionsToInitValues(JSONObject(), resultData)
                    if (null != conditionMapping) {
                        resultData.addAll(conditionMapping)
                    }

                    this@ListActivity2.ocrInitValues = resultData

                    // The swipe-record branch wins over the operation id, even for
                    // precisescancard.
                    if (operation.autoDisabled && null != this@ListActivity2.leftSwipeRecord) {
                        this@ListActivity2.leftSwipeOperationInsertAndCopyMethod(operation, this@ListActivity2.leftSwipeRecord!!)
                        this@ListActivity2.currentOperation = null
                    }
                    else if (operation.operationId != "precisescancard") {
                        this@ListActivity2.operationAddMethod(operation)
                        this@ListActivity2.currentOperation = null
                    } else {
                        this@ListActivity2.preciseScanCardOfSearchCustomer(resultData)
                    }
                } else {
                    Global.showMessage(LanguagesHelper.errorParsePictureFailure)
                    this@ListActivity2.currentOperation = null
                }
            }
        }
    }

    private fun preciseScanCardOfSearchCustomer(ocrInitValues: JSONObject) {
        val customerName = ocrInitValues.parseString("name")
        // 转义后再拼入查询条件
        val escapedName = JSONObject.quote(customerName).let { it.substring(1, it.length - 1) }

        val searchParameters = LinkedHashMap<String, Any?>()
        searchParameters["searchCondition"] = "[{\"searchFieldName\":\"name\", \"searchFieldOperation\":\"ilike\", \"searchFieldValue\":\"$escapedName\",\"dbType\":\"java.lang.String\"}]"
        searchParameters["isExcludeEmp"] = true
        searchParameters["branch"] = LoginHelper.accountModel.branchId

        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")

        StoreHelper.loadData("customer", searchParameters) { status, serverResult ->
            dialog.dismiss()

            // Branching uses total alone. The status flag is not read.
            val total = serverResult.parseInt("total")
            if (total == 0) {
                // No matching customer, so the normal add operation runs with the OCR values.
                if (null != this@ListActivity2.currentOperation) {
                    this@ListActivity2.operationAddMethod(this@ListActivity2.currentOperation!!)
                    this@ListActivity2.currentOperation = null
                }
            } else if (total == 1) {
                this@ListActivity2.currentOperation = null

                if (ModuleHelper.existContact) {
                    val customerData = serverResult.parseJSONArray("data").toJSONList().getOrNull(0)

                    if (null != customerData) {
                        this@ListActivity2.preciseScanCardOfValidateContact(customerData)
                    }
                } else {
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
                }
            } else {
                if (!ModuleHelper.existContact) {
                    Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
                    return@loadData
                }

                // Several matches reopen this activity as a selection list, filtered by the same
                // search, with request code 1005.
                val intent = Intent(this@ListActivity2, ListActivity2::class.java)
                intent.putExtra("MODULE_ID", "customer")
                intent.putExtra("VIEW_ID", "customermlist")
                intent.putExtra("ENTER_TITLE", LanguagesHelper.uiListSimilarCustomerList)
                intent.putExtra("ENTER_SEARCH_PARAMETERS", searchParameters.toJSONObject().toString())
                intent.putExtra("SELECT_TYPE", 1)

                startActivityForResult(intent, 1005)
            }
        }
    }

    private fun preciseScanCardOfValidateContact(customerData: JSONObject) {
        // 判断客户所有者
        val isOwner = customerData.parseInt("owner.id") == LoginHelper.accountModel.id
        // Contacts are only checked and added under customers the user owns.
        if (!isOwner) {
            Global.showMessage(LanguagesHelper.hintCustomerOwnerValidate)
            return
        }

        // 获取识别出的手机号状态
        val mobile = this@ListActivity2.ocrInitValues?.parseString("contact.mobile1") ?: ""
        // 转义后再拼入查询条件
        val escapedMobile = JSONObject.quote(mobile).let { it.substring(1, it.length - 1) }

        // 组织查询条件
        val searchParameters = LinkedHashMap<String, Any?>()
        searchParameters["searchCondition"] = "[{\"searchFieldName\":\"mobile1\", \"searchFieldOperation\":\"eq\", \"searchFieldValue\":\"$escapedMobile\",\"dbType\":\"java.lang.String\"}]"
        // Limits the duplicate-mobile check to contacts of this customer.
        searchParameters["customer"] = customerData.parseInt("id")
        searchParameters["isExcludeEmp"] = true

        // 开始查询联系人
        val dialog = WaitDialog.showProgressDialog(this@ListActivity2, "")
        StoreHelper.loadData("contact", searchParameters, preciseScanCardOfValidateContactCallback(this@ListActivity2, dialog, customerData))
    }

    /**
     * Nested class, not inner, so it reaches the activity only through context. It can still read
     * the activity's private members.
     */
    private class preciseScanCardOfValidateContactCallback(val context: ListActivity2 ,val dialog: WaitDialog, val customerData: JSONObject) : (Boolean, JSONObject) -> Unit {
        override fun invoke(status: Boolean, serverResult: JSONObject) {
            dialog.dismiss()

            val total = serverResult.parseInt("total")
            // No contact with this mobile under the customer, so a new contact form is opened.
            if (total == 0) {
                //获取联系人初始化信息
                var initValues = context.currentOperation?.parseInitConditionsToInitValues(JSONObject(), context.ocrInitValues)

                // The entry values are merged in, and an empty object is created when the
                // operation produced no init values.
                if (null != context.enterInitValues) {
                    initValues = (initValues ?: JSONObject()).also { it.addAll(context.enterInitValues!!) }
                }

                //使用初始化信息插入联系人表单
                context.preciseScanCardOfInsertContact(context.currentOperation!!, initValues)

                context.currentOperation = null
            } else {
                Global.showMessage(LanguagesHelper.hintCustomerAlreadyExists)
            }
        }
    }

    internal fun preciseScanCardOfInsertContact(operation: OperationModel, initValues: JSONObject?) {
        val moduleId = "contact"
        val viewId = if (operation.viewViewId.isEmpty()) "contactMAdd" else operation.viewViewId

        // This getModule returns the module directly. A missing module returns with no message,
        // unlike the async paths above.
        val module = ModuleHelper.getModule(moduleId) ?: return

        val containsView = module.containsView(viewId)
        if (!containsView) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }

        // Null init values become an empty FORM_VALUES string.
        val initValuesText = initValues?.toString() ?: ""

        //获取提交URL
        val actionUrl = if (operation.submitUrl.isEmpty()) {
            ""
        } else {
            UrlHelper.getNormalUrl(operation.submitUrl)
        }

        val intent = Intent(this@ListActivity2, FormActivity::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("FORM_VALUES", initValuesText)
        intent.putExtra("ENTER_URL", actionUrl)
        intent.putExtra("FORM_OPERATION_TYPE", 1)

        intent.putExtra("ENTER_MENU_TEXT", this@ListActivity2.menuModel?.title)
        // Unlike the scanCard paths, this passes the operation's own id.
        intent.putExtra("ENTER_OPERATION_ID", operation.id)

        startActivityForResult(intent, 1002)
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(this, dpValue)
    }

    companion object

}
