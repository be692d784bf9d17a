package com.talvidor.crmv.activity

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel.FieldType
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfServicePattern
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(),PrintUtil.PrinterBinderListener {
    private var fieldList: List<FormFieldViewModel> = emptyList()
    var isSNJiaoYan = false

    /**
     * Index of the field where validation pauses for an asynchronous check, so that the re-entered
     * pass resumes there instead of rechecking earlier fields. Both passes reset it to 0 after a
     * complete pass.
     */
    private var currentValidateIndex = 0
    private var isPassAssociateRequiredOfUnique = false
    var snJson: JSONObject?=null
    /**
     * Runs the same base field validation as submit before looking up the repair task. Any failing
     * field stops the print flow.
     */
    private fun goDayin() {
        endFieldQuickEdit()
        for (index in fieldList) {
            val fieldModel = index.fieldModel
            if (index.index >= currentValidateIndex) {
                if (fieldModel.xtype == FieldType.SPLITTER) continue
                if (!fieldModel.submitValue) continue
                if (index.maskFieldJSON != null) continue
                if (index.isHiddenOfLinkage) continue

                if (index.fieldModel.initHidden) continue

                val realTimeFormValues = getRealTimeFormValues()
                val value = index.value
                if (!index.isHiddenOfLinkage) {
                    val linkageRegexList = FieldHelper.filterLinkageRegexList(
                        index.linkageRegexList,
                        realTimeFormValues
                    )
                    if (!FieldHelper.validateFieldValueOfBase(fieldModel, value, linkageRegexList)) {
                        return
                    }
                }
            }
        }
        currentValidateIndex = 0
        val decode = getFieldViewModel("repairTasks.decode")
        val jsonString = decode?.value ?: ""
        val url = UrlHelper.getRecordUrl("repair_task")
        val params =mutableMapOf<String, Any>()
        params["limit"] = -1
        params["dir"] = "DESC"
        params["module_id"] = "repair_task"
        params["moduleId"] = "repair_task"

        // JSONObject.quote escapes the decode value into a JSON string literal, so quotes in it
        // cannot break the condition array. A missing decode field searches for an empty string.
        val searchCondition = "[{\"searchFieldName\":\"decode\", \"searchFieldOperation\":\"eq\", \"searchFieldValue\":" + JSONObject.quote(jsonString.toString()) + ",\"dbType\":\"java.lang.String\"}]"
        params["searchCondition"] = searchCondition
        val call = WaitDialog.showProgressDialog(this, "")

        HttpRequestHelper.requestOfPost(url, params) { _, data ->
            call.dismiss()
            if (data.parseBoolean("success")) {
                val list = data.parseJSONArray("data").toJSONList().toMutableList()
                // Only the first matching repair task is printed. An empty result means the
                // work-order number was not found.
                if (list.size>0){
                    operationPrint(list.get(0))
                }else{
                    Global.showMessage("未查询到此工单号")
                }
            } else {
                Global.showMessage("请求异常")
            }
        }

    }

    /**
     * Decides what happens after validation. SAVE_FORM saves the values, DATA_MODIFY submits a
     * modification, and the others go through the offline and warning checks.
     */
    enum class FormOperationType {
        LOOK_FORM,INSERT,UPDATE,SAVE_FORM, BATCH_UPDATE, DATA_MODIFY
    }

    var viewModel:ViewModel?=null
    var moduleId = ""
    var formOperationType = FormOperationType.LOOK_FORM
    var formValues = JSONObject()

    /**
     * Type 1 reads extendDocFile2 and any other type reads extendDocFile3. Only the first file in
     * the list is used.
     */
    fun initSingPhoto(type: Int, record: JSONObject, response:(Bitmap?)->Unit) {
        var signUrlJsonList: List<JSONObject> = emptyList()
        if (type==1){
            signUrlJsonList = record.parseString("extendDocFile2").toJSONArray()
                .toJSONList()
        }else{
            signUrlJsonList = record.parseString("extendDocFile3").toJSONArray()
                .toJSONList()
        }
        if (signUrlJsonList.size>0){
            val url = UrlHelper.getFileAddress() + signUrlJsonList.get(0).parseString("name")
            // The image is loaded off the main thread. When there is no file, the response gets
            // null right away.
            thread (block = singPhotoLoader(url, response))
        }else{
            response(null)
        }
    }


    private fun printOver(record: JSONObject, signRecord: JSONObject) {
        val kehuSignUrl = signRecord.parseString("extendDocFile2")
        // Both the customer signature (extendDocFile2) and the service signature (extendDocFile3)
        // must be present before any image is loaded.
        if (kehuSignUrl.isNullOrEmpty()){
            Global.showMessage("未获取到客户签名")
            return
        }
        val serviceSignUrl = signRecord.parseString("extendDocFile3")
        if (serviceSignUrl.isNullOrEmpty()){
            Global.showMessage("未获取到服务人员签名")
            return
        }
        initSingPhoto(1, signRecord, printOverResponse(this, signRecord, record))


    }

    private fun operationPrint(record: JSONObject) {
        // The task is printable only when extend66 equals 1. Any other value, including a missing
        // one, is rejected.
        if (record.parseInt("extend66")!=1){
            Global.showMessage("您输入的工单号无效,请输入正确的工单号")
            return
        }
        //查询当前单据的签名记录
        val url = UrlHelper.getRecordUrl("remaintain_order")
        val params:  MutableMap<String,Any?> = LinkedHashMap()
        // Signatures are looked up by the id of the current form, not of the repair task found
        // above.
        params["id"] = formValues.parseString("id")
        HttpRequestHelper.requestOfPost(url, params) { succeed, response ->
            if (succeed&&response.parseBoolean("success")) {
                val list = response.parseJSONArray("data").toJSONList().toMutableList()
                if (list.size>0){
                    val signRecord = list.get(0)
                    printOver(record, signRecord)
                }else{
                    Global.showMessage("无法获取签名信息")
                }
            }else{
                Global.showMessage("无法获取签名信息")
            }
        }
    }

    private fun submitFormOfValidate(isChaiFen: Boolean = false) {
        var realTimeFormValues = getRealTimeFormValues()
        val list = viewModel?.associatedRequired ?: emptyList()
        // Associated-required fields are checked locally first, so the server uniqueness call is
        // never made for an incomplete form.
        val pair = FieldHelper.validateAssociateRequiredOfRequired(list, realTimeFormValues)
        if (pair.first.not()) {
            Global.showMessage(LanguagesHelper.hintAssociateRequiredOfRequired(pair.second.map {
                getFieldViewModel(it)?.fieldModel?.label ?: ""
            }))
            return
        }
        // The server-side uniqueness check of the associated fields runs once. After it passes,
        // the flag stays true and the re-entered call goes straight to the per-field loop.
        if (!isPassAssociateRequiredOfUnique && list.isNotEmpty()) {
            val call = WaitDialog.showProgressDialog(this, "")
            FieldHelper.validateAssociateRequiredOfUnique(list,
                realTimeFormValues,
                moduleId) { pass, names ->
                call.dismiss()
                if (pass) {
                    isPassAssociateRequiredOfUnique = true
                    submitFormOfValidate()
                } else {
                    Global.showMessage(
                        LanguagesHelper.hintAssociateRequiredOfUnique(
                            names.map {
                                getFieldViewModel(it)?.fieldModel?.label ?: ""
                            }
                        )
                    )
                }
            }
            return
        }
        // Splitters, fields not submitted, masked fields and hidden fields are never validated.
        for (index in fieldList) {
            val fieldModel = index.fieldModel
            if (index.index >= currentValidateIndex) {
                if (fieldModel.xtype == FieldType.SPLITTER) continue
                if (!fieldModel.submitValue) continue
                if (index.maskFieldJSON != null) continue
                if (index.isHiddenOfLinkage) continue
                if (index.fieldModel.initHidden) continue
                var realTimeFormValues = getRealTimeFormValues()
                val value = index.value
                if (index.fieldModel.label=="设备图片"){
                    System.out.print("dfgdfg")
                }
                if (!index.isHiddenOfLinkage) {
                    val linkageRegexList = FieldHelper.filterLinkageRegexList(
                        index.linkageRegexList,
                        realTimeFormValues
                    )
                    if (!FieldHelper.validateFieldValueOfBase(fieldModel, value, linkageRegexList)) {
                        return
                    }
                }

                //特殊处理详情必填没填的情况
                if (fieldModel.xtype == FieldType.DETAIL_FIELD&&fieldModel.required&&fieldModel.xtype != FieldType.HIDDEN_FIELD
                    &&!fieldModel.initHidden&&!index.isHiddenOfLinkage&&!index.isHiddenOfSplitter) {
                     var array = (value as? JSONArray)
                    if (array==null||array.length()==0){
                        Global.showMessage(LanguagesHelper.hintFieldIsRequired(fieldModel.label))
                        return
                    }
                }
                if (fieldModel.xtype == FieldType.DETAIL_FIELD) {
                    val uniqueIndex = fieldModel.uniqueField
                    if (!uniqueIndex.isNullOrEmpty()) {
                        if (FieldHelper.validateDetailFieldValueOfUnique(index).not()) {
                            return
                        }
                    }
                } //开始结束日期验证
                if (index.fieldModel.xtype == FieldType.DATE_FIELD) {
                    if (!index.fieldModel.range.isEmpty()) {
                        // The date range is checked only when the field defines a range and has a
                        // non-empty value.
                        if (value != null && value.toString().isNotEmpty())
                            if (!FieldHelper.validateFieldValueOfDateRange(fieldModel,
                                    value,
                                    realTimeFormValues)
                            ) {
                                return
                            }
                    }
                }
                if ((fieldModel.unique || index.isUniqueOfLinkage) &&
                    !index.isPassUniqueVerify &&
                    value != null
                ) {
                    //判断值是否为空，为空的话跳过验证
                    if (!value.toString().isEmpty()) {
                        val id = realTimeFormValues.parseString("id")
                        FieldHelper.validateFieldValueOfUnique(this,
                            fieldModel,
                            value,
                            moduleId,
                            id) { pass: Boolean, data: JSONObject ->
                            uniqueVerifyResultEvent(index, pass, data)
                        }
                        // The callback re-enters validation, and this index makes it resume at
                        // this field. Empty values skip the server check.
                        currentValidateIndex = index.index
                        return
                    }
                }
                if (fieldModel.xtype == FieldType.DETAIL_FIELD && !index.isPassDetailVerify) {
                    // Detail rows are verified once. The flag set in the callback stops the
                    // re-entered pass from repeating the check.
                    if (value != null && value.toString().toJSONArray().length() > 0) {
                        val currentModuleId = moduleId
                        val offlineModule = SharedPreferencesHelper.getOfflineModule(this)
                        val modules = offlineModule?.toJSONArray()?.toStringList() ?: emptyList()
                        if (modules.contains(currentModuleId)) {
                            if (HttpRequestHelper.checkConnectOfNetwork()||!LoginHelper.getAccountModel().isOffline){
                                FieldHelper.validateFieldValueOfDetail(this, fieldModel, value) {
                                    if (it) {
                                        index.isPassDetailVerify = true
                                        submitFormOfValidate()
                                    }
                                }
                                // This only applies when an offline-listed module is online or the
                                // account isn't in offline mode. Otherwise the detail check is
                                // skipped and the loop moves on.
                                currentValidateIndex = index.index
                                return
                            }
                        }else{
                            FieldHelper.validateFieldValueOfDetail(this, fieldModel, value) {
                                if (it) {
                                    index.isPassDetailVerify = true
                                    submitFormOfValidate()
                                }
                            }
                            currentValidateIndex = index.index
                            return
                        }

                    }
                }
            }
        }//END_FOR
        // All fields passed, so the next submit starts validation from the first field.
        currentValidateIndex = 0
        if (formOperationType == FormOperationType.SAVE_FORM) {//暂存操作
            submitFormOfSaveValues(isChaiFen)
        } else if (formOperationType == FormOperationType.DATA_MODIFY) {//数据修改
            submitFormOfDataModify()
        } else {

            //当前模块是否断网模块
            val underLineModuleId = ModuleHelper.getUnderLineModuleId(moduleId)
            val offlineModule = SharedPreferencesHelper.getOfflineModule(this)
            val modules = offlineModule?.toJSONArray()?.toStringList() ?: emptyList()
            // Only an offline account, in an offline-listed module, with no network, stores the
            // values locally instead of submitting.
            if (LoginHelper.getAccountModel().isOffline &&
                modules.contains(underLineModuleId) &&
                !HttpRequestHelper.checkConnectOfNetwork()
            ) {
                submitFormOfSaveValues(false)
            } else {
                //判断是否有预警消息
                 val messageWarnInfo = viewModel?.warnInfoJudge(getRealTimeFormValues())
                // With a warning, submission waits for the user to confirm in the dialog. Cancel
                // leaves the form unsubmitted.
                if (!messageWarnInfo.isNullOrEmpty()){
                    Global.showMessage(messageWarnInfo)
                    val alertDialog = AlertDialog(this@FormActivity)
                        .builder()
                        .setTitle("提示")
                        .setMsg(messageWarnInfo)
                    alertDialog.setNegativeButton("取消", cancelClickListener)
                    alertDialog.setPositiveButton("确定", View.OnClickListener {
                        submitFormValues()
                    })
                    alertDialog.show()
                }else{
                    submitFormValues()
                }

            }
        }

    }


    /**
     * The serial-number record gets the form's decode (extend7), the current time (extend41) and
     * the account name (extend8). The form is submitted once the request finishes, whatever its
     * result.
     */
    private fun updateSN() {
        if (snJson!=null){
            val call = WaitDialog.showProgressDialog(this, "")
            val url = UrlHelper.updateRecordUrl(ModuleHelper.getSmallHumpModuleId("serial_no"))
            val params = LinkedHashMap<String, Any?>()
            params["id"] = snJson!!.parseString("id")
            params["extend7"] = formValues.parseString("decode")
            params["extend41"] = Date().toStringOfServicePattern()
            params["extend8"] = LoginHelper.getAccountModel().name

            HttpRequestHelper.requestOfBgThreadPost(url, params) { _,  _ ->
                call.dismiss()
                // The flag is cleared on both paths before submitting.
                isSNJiaoYan = false
                submitFormValues()
            }
        }else{
            isSNJiaoYan = false
            submitFormValues()
        }


    }


}
