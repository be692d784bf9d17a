package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    private var repeatUpdateUrl: String? = null
    private var selectListTextHiddenParameters: Map<String, Any>? = null
    private var viewModel: ViewModel? = null
    private var moduleId: String = ""
    private var viewId: String = ""
    private var formOperationType: FormOperationType = FormOperationType.LOOK_FORM
    private var formValues: JSONObject = JSONObject()
    private var enterTitle: String = ""
    private var enterUrl: String = ""
    private var enterSubmitParameters: Map<String, Any>? = emptyMap()
    private var enterMenuText: String = ""
    private var enterOperationId: String = ""
    private var fieldList: List<FormFieldViewModel> = emptyList()

    /**
     * 保存表单数据并返回给调用页面，离线时存入上传记录表
     * @param isChaiFen 是否需要进行 相拆操作
     */
    private fun submitFormOfSaveValues(isChaiFen: Boolean) {
        // From here on, writes go to this local, which shadows the class property.
        val formValues = this.formValues.clone()
        fieldList.forEach { model ->
            val field = model.fieldModel

            //不用提交的字段跳出本次循环
            if (field.xtype == FieldModel.FieldType.SPLITTER || !field.submitValue) return@forEach

            // A null value leaves the key untouched, so any prior value in formValues is kept.
            val value = model.value ?: return@forEach

            when {
                field.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                        || field.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD
                -> {
                    //单选类型以字段名第一段为key
                    val fieldName = field.name.split(".").first()
                    formValues.putAnyOfCrude(fieldName, value)
                }

                field.xtype == FieldModel.FieldType.DATE_FIELD -> {

                    // A value containing "T" is reformatted. If it cannot be parsed, an empty
                    // string is stored.
                    if ((model.value?.toString() ?: "").contains("T")) {
                        formValues.putAnyOfCrude(
                            field.name,
                            model.value?.toString()?.toDateOfServiceFormat()
                                ?.toStringOfDefaultPattern() ?: ""
                        )
                    } else {
                        formValues.putAnyOfCrude(field.name, value)
                    }
                }

                else -> {
                    // Objects with an id are reduced to that id string.
                    val v = if (value is JSONObject && value.has("id")) {
                        value.parseString("id") ?: ""
                    } else {
                        value
                    }

                    if (field.name.contains(".")) {
                        val fields = field.name.split(".")
                        // Two segments nest the value. Example: "contact.phone" becomes
                        // formValues["contact"]["phone"] and is merged into an existing "contact"
                        // object. Three or more segments stay under the full dotted key.
                        if (fields.size == 2) {
                            val fieldName = fields[0]
                            if (formValues.has(fieldName)) {
                                val newValue = formValues.parseJSONObject(fieldName)
                                newValue.putAnyOfCrude(fields[1], v)
                                formValues.putAnyOfCrude(fieldName, newValue)
                            } else {
                                val valueJSON = JSONObject()
                                valueJSON.put(fields[1], v)

                                formValues.putAnyOfCrude(fields[0], valueJSON)
                            }
                        } else {
                            formValues.putAnyOfCrude(field.name, v)
                        }
                    } else {
                        formValues.putAnyOfCrude(field.name, v)
                    }
                }
            }
        }

        // These are applied after the fields, so they overwrite any field with the same key. They
        // are also merged before "num" is read for splitting.
        selectListTextHiddenParameters?.forEach { entry ->
            formValues.putAnyOfCrude(entry.key, entry.value)
        }

        if (isChaiFen) {
            val list = mutableListOf<String>()
            val num = formValues.parseInt("num")

            //如果相拆数量不大于1不进行相拆操作
            if (num <= 1) {
                // Finishing without setResult hands the caller RESULT_CANCELED, so nothing is
                // split when num is 0 or 1.
                finish()
                return
            }

            (1..num).forEach { _ ->
                formValues.put("num", "1")
                list.add(formValues.toString())
            }

            val intent = Intent().apply {
                // The Kotlin list text "[{...}, {...}]" is a valid JSON array because every
                // element is already JSON text.
                putExtra(KEY_FORM_VALUES_1, list.toString())
            }

            setResult(Activity.RESULT_OK, intent)
            finish()
            return
        }

        //region 离线操作
        val underLineModuleId = ModuleHelper.getUnderLineModuleId(moduleId)

        val modules = SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList() ?: emptyList()
        // SAVE_FORM never takes the offline path. It always falls through to return the values
        // directly.
        if (LoginHelper.getAccountModel().isOffline // 离线版
            && modules.contains(underLineModuleId) // 支持离线的模块
            && !HttpRequestHelper.checkConnectOfNetwork() // 没有网络
            && formOperationType != FormOperationType.SAVE_FORM
        ) {

            SQLManger.initCreateTable(this@FormActivity)
            val creatTable =
                SQLManger.creatTable("CREATE TABLE IF NOT EXISTS upload_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,moduleId TEXT,viewId TEXT,parameter TEXT,code TEXT,url TEXT,title TEXT NOT NULL)")
            if (!creatTable) {
                // A failed table creation returns without finishing, so the form stays open.
                Global.showMessage("创表失败")
                return
            }
            // This is the title suffix and also the lookup code for rows added without an id.
            val submitTime = Date().toStringOfDefaultPattern()
            val submitUrl = repeatUpdateUrl ?: enterUrl
            // This local shadows the field. The URL is taken from the field first, then enterUrl,
            // then one built from the operation type. It is empty for any type other than INSERT
            // or UPDATE.
            val repeatUpdateUrl = if (submitUrl.isNotEmpty()) {
                submitUrl
            } else {
                when (formOperationType) {
                    FormOperationType.INSERT -> UrlHelper.insertRecordUrl(moduleId)
                    FormOperationType.UPDATE -> UrlHelper.updateRecordUrl(moduleId)
                    else -> ""
                }
            }

            // An "id" means an edit of an existing record. Without one the record was created
            // offline.
            val uuid = formValues.parseString("id")

            //判断是离线编辑还是离线新增
            if (uuid.isNullOrEmpty()) {//如果没有找到uuid

                //判断是新增还是重复新增
                val location_code = formValues.parseString("location_code")
                if (location_code.isNullOrEmpty()) {//如果没有location_code代表是 新增
                    // With no URL the record is not stored and the activity stays open with no
                    // message.
                    if (repeatUpdateUrl.isEmpty()) {
                        return
                    }
                    //添加离线数据
                    val json = formValues.toString()
                    val title = (viewModel?.title ?: enterTitle) + " " + submitTime

                    val addSuccess = SQLManger.insertUploadRecord(
                        "upload_record", arrayOf(
                            "moduleId", "viewId",
                            "parameter", "code", "url", "title"
                        ), arrayOf(moduleId, viewId, json, submitTime, repeatUpdateUrl, title)
                    )
                    // The returned record carries submitTime as location_code. Submitting it again
                    // takes the repeat branch and updates this row instead of adding one.
                    formValues.put("location_code", submitTime)
                    if (addSuccess) {
                        Global.showMessage("保存成功")
                    }

                } else {//如果有location_code代表是重复新增
                    //找到离线数据对应的条目
                    val sql =
                        "select * from upload_record where code like '" + location_code.replace("'", "''") + "';"
                    val uploadRecords: List<Map<String, String?>> = SQLManger.readRecords(
                        this, sql
                    )
                    // Only the first matching row is updated.
                    if (uploadRecords.size > 0) {
                        //更新离线数据
                        val upSuccess = SQLManger.updateUploadRecord(
                            "upload_record",
                            arrayOf(uploadRecords.get(0).get("id") ?: ""),
                            formValues.toString()
                        )
                        if (!upSuccess) {
                            Global.showMessage("缓存失败")
                        }
                    } else {
                        if (repeatUpdateUrl.isEmpty()) {
                            return
                        }
                        //添加离线数据
                        val json = formValues.toString()
                        val title = (viewModel?.title ?: enterTitle) + " " + submitTime

                        val addSuccess = SQLManger.insertUploadRecord(
                            "upload_record", arrayOf(
                                "moduleId", "viewId",
                                "parameter", "code", "url", "title"
                            ), arrayOf(moduleId, viewId, json, submitTime, repeatUpdateUrl, title)
                        )
                        formValues.put("location_code", submitTime)
                        if (addSuccess) {
                            Global.showMessage("保存成功")
                        }
                    }
                }

            } else {//如果有uuid代表是编辑

                // The parts are joined with no separator. Example: moduleId "m1", viewId "v2",
                // operationId "op" and id "42" give "m1v2op42". The same code is stored on insert
                // and searched on later edits.
                val code = moduleId + viewId + enterOperationId +
                        // 离线编辑标识
                        formValues.parseString("id")
                //找到离线数据对应的条目
                val sql = "select * from upload_record where code like '" + code.replace("'", "''") + "';"
                val uploadRecords: List<Map<String, String?>> = SQLManger.readRecords(
                    this, sql
                )
                print(uploadRecords)

                if (uploadRecords.size == 0) {
                    //离线编辑新增的
                    if (repeatUpdateUrl.isEmpty()) {
                        return
                    }

                    //添加离线数据
                    val json = formValues.toString()
                    val title = (viewModel?.title ?: enterTitle) + " " + submitTime

                    val addSuccess = SQLManger.insertUploadRecord(
                        "upload_record", arrayOf(
                            "moduleId", "viewId",
                            "parameter", "code", "url", "title"
                        ), arrayOf(moduleId, viewId, json, code, repeatUpdateUrl, title)
                    )
                    formValues.put("location_code", code)
                    if (addSuccess) {
                        Global.showMessage("保存成功")
                    } else {
                        Global.showMessage("缓存失败")
                    }
                } else {

                    //更新离线数据
                    val upSuccess = SQLManger.updateUploadRecord(
                        "upload_record",
                        arrayOf(uploadRecords.get(0).get("id") ?: ""),
                        formValues.toString()
                    )
                    if (!upSuccess) {
                        Global.showMessage("缓存失败")
                    } else {
                        Global.showMessage("保存成功")
                    }
                }
            }
            //将数据返回
            val intent = Intent().apply {
                // New offline records come back under KEY_RECORD_DATA only when the form itself
                // carries location_offline_insert. Everything else comes back under
                // KEY_OFFLINE_INSTER.
                if (formOperationType == FormOperationType.INSERT && formValues.parseBoolean("location_offline_insert")) {//离线新增时需要什么数据
                    putExtra(KEY_RECORD_DATA, formValues.toString())

                } else {//离线编辑时需要什么数据
                    putExtra(KEY_OFFLINE_INSTER, formValues.toString())
                }
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
            // 离线存储一条编辑后值，并返回编辑后值
            return
        }
        //endregion
        val dateFieldList = mutableListOf<String?>()
        // This throws if viewModel is null. It matches the raw xtype string "timeField", not a
        // FieldType.
        viewModel!!.fieldSet.forEach {
            if (it.parseString("xtype") == "timeField") {
                dateFieldList.add(it.parseString("name"))
            }
        }

        val intent = Intent().apply {
            putExtra(KEY_FORM_VALUES, formValues.toString())
            // This is sent as "[a, b]" text. A missing name appears as "null".
            putExtra(KEY_DATE_VALUES, dateFieldList.toString())
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 批量修改效验提交的数据
     */
    private fun submitFormOfBatchUpdate() {

        val modifyFieldList = mutableListOf<JSONObject>()
        fieldList.forEach { model ->
            val field = model.fieldModel

            //不用提交的字段跳出本次循环
            if (field.xtype == FieldModel.FieldType.SPLITTER
                || field.xtype == FieldModel.FieldType.PHOTO_FIELD
                || field.xtype == FieldModel.FieldType.SIGN_FIELD
                || field.xtype == FieldModel.FieldType.CARD_FIELD
                || field.xtype == FieldModel.FieldType.OCR_FIELD
                || !field.submitValue
                || model.maskFieldJSON != null
            ) {
                return@forEach
            }

            // Fields marked empty skip validation and send the string "null", not a JSON null.
            if (model.isBatchEmpty()) { //置空字段获取字段的名字
                modifyFieldList.add(("{\n" +
                        "      \"fieldName\": \"${field.name}\",\n" +
                        "      \"fieldValue\": \"null\"\n" +
                        "    }").toJSONObject())
            } else {
                // This is rebuilt for every non-empty field before its linkage rules are filtered.
                val formValues = getRealTimeFormValues()
                val value = model.value
                val filterLinkageRegexList =  //获取符合预设条件的效验规则列表
                    FieldHelper.filterLinkageRegexList(model.linkageRegexList, formValues)
                //前置校验
                if (!FieldHelper.validateFieldValueOfBase(field, value, filterLinkageRegexList)) {
                    // A plain return leaves submitFormOfBatchUpdate itself, unlike return@forEach.
                    // One failed check stops the whole batch, so no request is sent.
                    return
                }

                when {
                    //不用提交的字段跳出本次循环
                    value == null -> return@forEach

                    field.xtype == FieldModel.FieldType.SELECT_LIST_FIELD ||
                            field.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD
                    -> {
                        //单选类型取出id
                        val fieldName = field.name.split(".").first()
                        // A value that is not a JSONObject sends an empty id.
                        val id = (value as? JSONObject)?.parseString("id") ?: ""

                        modifyFieldList.add(
                            ("{\n" +
                                    "      \"fieldName\": \"$fieldName\",\n" +
                                    "      \"fieldValue\": \"$id\"\n" +
                                    "    }").toJSONObject()
                        )
                    }

                    // Each selected item becomes its own entry under the same fieldName.
                    field.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD -> {//多选类型

                        val fieldName = field.name.split(".").first()

                        (value as? JSONArray)?.toJSONList()?.forEach {
                            modifyFieldList.add(
                                ("{\n" +
                                        "      \"fieldName\": \"$fieldName\",\n" +
                                        "      \"fieldValue\": \"" + it.parseString("id") + "\"\n" +
                                        "    }").toJSONObject()
                            )
                        }
                    }

                    field.xtype == FieldModel.FieldType.DATE_FIELD -> {
                        val fieldValue =
                            value.toString().toDateOfServiceFormat()?.toStringOfDefaultPattern()
                                ?: ""

                        modifyFieldList.add(
                            ("{\n" +
                                    "      \"fieldName\": \"${field.name}\",\n" +
                                    "      \"fieldValue\": \"$fieldValue\"\n" +
                                    "    }").toJSONObject()
                        )
                    }

                    else -> modifyFieldList.add(
                        ("{\n" +
                                "      \"fieldName\": \"${field.name}\",\n" +
                                "      \"fieldValue\": \"$value\"\n" +
                                "    }").toJSONObject()
                    )
                }
            }
        }

        //提交数据
        val url = if (enterUrl.isEmpty()) UrlHelper.submitBatchModifyUrl else enterUrl
        val parameters = mutableMapOf<String, Any?>()
        parameters["data"] = modifyFieldList.toJSONArray().toString()
        parameters["moduleId"] = moduleId
        parameters["menuText"] = enterMenuText
        parameters["operationId"] = enterOperationId
        // These are applied last, so they can override data, moduleId, menuText or operationId.
        enterSubmitParameters?.forEach { entry ->
            parameters[entry.key] = entry.value
        }

        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, parameters) { success, data ->
            dialog.dismiss()
            // The server's "success" flag must be true as well as the request. On failure the
            // activity stays open for another try.
            if (success && data.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.getHintSubmitSuccess())
                setResult(Activity.RESULT_OK)//触发记录页面刷新
                finish()
            } else {
                // An empty or missing msg falls back to the generic failure text.
                data.parseString("msg").let {
                    Global.showMessage(
                        if (it.isNullOrEmpty()) LanguagesHelper.getErrorSubmitFailure() else it
                    )
                }
            }
        }
    }

    //region #自定义key常量池
    companion object {
        const val KEY_FORM_VALUES = "FORM_VALUES"
        const val KEY_DATE_VALUES = "DATE_VALUES"

        const val KEY_OFFLINE_INSTER = "offlineinster" // 离线编辑时返回的记录数据
        const val KEY_RECORD_DATA = "RECORD_DATA" // 离线新增时返回的记录数据

        /**
         * This carries the split list built when isChaiFen is true.
         */
        const val KEY_FORM_VALUES_1 = "FORM_VALUES1"

    }

    enum class FormOperationType {
        LOOK_FORM,
        INSERT,
        UPDATE,
        SAVE_FORM,
        BATCH_UPDATE,
        DATA_MODIFY // 数据变更
    }

}
