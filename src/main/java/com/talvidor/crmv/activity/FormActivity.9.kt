package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v7.widget.RecyclerView
import android.widget.Toast
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.adapter.FormRecylerAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormFieldViewNew
import com.talvidor.crmv.widget.WaitDialog
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    internal var currentEditField: FormFieldViewModel? = null
    private var currentOperation: OperationModel? = null
    private var eventService: EventBusService? = null
    private var isNeedTempSaveFormValues: Boolean? = null
    internal var listAdapter: FormRecylerAdapter? = null
    private var listView: RecyclerView? = null
    internal var moduleModel: ModuleModel? = null
    private var ocrFilePath: File? = null
    private var selectListTextHiddenParameters: Map<String, Any>? = null
    private var selectListTextMatchCondition: JSONObject? = null
    internal var moduleId: String = ""
    internal var formOperationType: FormOperationType = FormOperationType.LOOK_FORM
    private var enterOperationId: String = ""
    private var fieldList: List<FormFieldViewModel> = emptyList()

    // 处理图片上传线程返回的结果
    private class ResultHandler(
            activity: FormActivity,
            private val progressDialog: WaitDialog?,
            private val pathJSONArray: String,
            private val field: FormFieldViewModel) : Handler() {
        // Held weakly so the upload thread does not keep a finished activity alive; if it is gone
        // the result is dropped.
        private val moduleRef = WeakReference<FormActivity>(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Dismissed before the activity check, so the dialog always closes, even when the
            // result is then discarded.
            progressDialog?.dismiss()
            val activity = moduleRef.get() ?: return
            // A String result carries the failure text and a JSONArray carries the uploaded file
            // records; anything else is also reported as a failure.
            when (msg.obj) {
                is String -> {
                    Toast.makeText(activity, "上传图片失败:" + msg.obj, Toast.LENGTH_SHORT).show()
                }
                is JSONArray -> {
                    val fileInfos =
                        ModuleHelper.matchRelationIDsOfUploadResultWithPathArray(
                            field,
                            msg.obj as JSONArray,
                            pathJSONArray
                        )
                    if (fileInfos.length() > 0) {
                        val fileIdentifiers = ArrayList<String>(8)
                        // Collects identifiers without blanks or repeats, e.g. "a", "", "b", "a"
                        // gives "a,b".
                        for (i in 0..fileInfos.length() - 1) {
                            fileInfos.getJSONObject(i).parseString("identifier")
                                .let { v ->
                                    if (v.isNotEmpty() && !fileIdentifiers.contains(v)) fileIdentifiers.add(
                                        v
                                    )
                                }
                        }
                        // The identifier field is only written when at least one identifier was
                        // found, so an upload without identifiers leaves its old value.
                        if (fileIdentifiers.isNotEmpty()) {
                            field.identifierField?.setFieldValue(fileIdentifiers.joinToString(","))
                        }
                    }
                    // Runs even when no records matched, so the field may be set to an empty
                    // array.
                    activity.setFieldValue(field, fileInfos)
                }
                else -> {
                    Toast.makeText(activity, "图片上传失败：" + msg.obj, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    enum class FormOperationType {
        /** 查看 */
        LOOK_FORM,
        /** 新增 */
        INSERT,
        /** 编辑 */
        UPDATE,
        /** 暂存 */
        SAVE_FORM,
        /** 批量修改 */
        BATCH_UPDATE,
        /** 数据修改 */
        DATA_MODIFY,
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // 字段编辑
            2001 -> {
                val field = currentEditField ?: return
                val value = data?.getStringExtra("FIELD_VALUE")
                // The city list is reloaded before the value is stored.
                if (value != null && field.fieldModel.xtype == FieldModel.FieldType.PROVINCE_CITY_FIELD) {
                    setCityListOfProvinceCityField(field, value)
                }
                // 级联选择，上级字段值改变情况下清空子级字段
                if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD
                    && field.fieldModel.isCacheClient
                ) {
                    // Read before setFieldValue below, which replaces the old value; a null result
                    // differs from "" and also clears the child fields.
                    val oldValue = field.value?.toString().orEmpty()
                    if (oldValue != value) {
                        clearChildFields(field)
                    }
                }
                setFieldValue(field, value)
                // A null result is decoded as "".
                updateDecodeValue(field, value ?: "")
            }
            // 选择关联记录
            2002 -> {
                val field = currentEditField ?: return
                val record: JSONObject? = data?.getStringExtra("FIELD_VALUE")?.toJSONObject()
                // For cross-module fields only the nested object is kept, keyed by the first
                // segment of displayName, or of name when displayName is empty, e.g.
                // "customer.name" uses "customer".
                val value =
                    if (field.fieldModel.isCrossModule && record != null) record.parseJSONObject(
                        (if (field.fieldModel.displayName.isEmpty()) field.fieldModel.name else field.fieldModel.displayName).split(
                            "."
                        ).first()
                    ) else record
                setFieldValue(field, value)
            }
            // 多选记录，多选列表字段追加未选中过的记录
            2003 -> {
                val field = currentEditField ?: return
                val value: JSONArray? = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()
                if (field.fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD) {
                    val jsonArray = field.value.toString().toJSONArray()
                    val jsonList = jsonArray.toJSONList()
                    val list = jsonList.mapTo(ArrayList<JSONObject>()) { it }
                    // Existing records are matched by "id"; only new ids are appended after them,
                    // so the current order is kept. Repeats within the new selection are not
                    // filtered.
                    val idList = jsonList.map {
                        it.parseString("id")
                    }
                    val newJSONList = value?.toJSONList()
                    if (newJSONList != null && newJSONList.isNotEmpty()) {
                        newJSONList.forEach {
                            if (!idList.contains(it.parseString("id"))) {
                                list.add(it)
                            }
                        }
                    }
                    setFieldValue(field, list.toJSONArray())
                } else {
                    setFieldValue(field, value)
                }
            }
            // 按匹配条件选择记录，并回填附加字段
            2004 -> {
                val field = currentEditField ?: return
                val matchCondition = selectListTextMatchCondition ?: return
                val valueKey = matchCondition.parseString("valueField")
                val value = data?.getStringExtra("FIELD_VALUE")?.toJSONObject() ?: return
                setFieldValue(field, value.parseString(valueKey))
                // extraValues is read as "target:source" pairs split by ";", e.g.
                // "phone:mobile;addr:address" fills field phone from the record's mobile. Entries
                // without exactly one colon are skipped.
                val extraValues = matchCondition.parseString("extraValues").split(";")
                extraValues.forEach {
                    val parts = it.split(":")
                    if (parts.size == 2) {
                        val extraValue = value.parseAny(parts[1])
                        setFieldValue(parts[0], extraValue)
                    }
                }
                val hiddenName = matchCondition.parseString("hiddenName")
                val hiddenParam = value.parseString("id")
                // Replaces the whole map, so only the latest selection's hidden id is kept.
                selectListTextHiddenParameters = mapOf(hiddenName to hiddenParam)
            }
            // 弹窗多选，取值字段以逗号拼接
            2005 -> {
                val field = currentEditField ?: return
                val clientHouseKey =
                    field.fieldModel.popupCfg.toJSONObject().parseString("valueField")
                // Without a valueField the field keeps its value.
                if (clientHouseKey.isEmpty()) return
                val value = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()?.toJSONList()
                // Empty values are skipped, e.g. "A", "", "B" gives "A,B".
                var houses = ""
                value?.forEach {
                    val house = it.parseString(clientHouseKey)
                    if (!house.isEmpty()) {
                        if (!houses.isEmpty()) houses += ","
                        houses += house
                    }
                }
                setFieldValue(field, houses)
            }
            // 图片字段，离线模块仅保存本地路径，否则上传图片
            2006 -> {
                val field = currentEditField ?: return
                val pathJSONArray: String = data?.getStringExtra("FIELD_VALUE") ?: return
                // Offline modules keep only local paths and upload nothing; moduleModel must
                // already be set here.
                if (OffLineHelper.isOffLineMoudel(this, moduleModel!!.moduleId)) {
                    val items = pathJSONArray.toJSONArray().toJSONList()
                    items.forEach {
                        // Items without an "id" are new local pictures and take their local path
                        // as the name.
                        if (!it.has("id")) {
                            it.put("name", it.get("localPath"))
                        }
                    }
                    setFieldValue(field, items.toString())
                    return
                }
                val progressDialog = WaitDialog.showProgressDialog(this, "")
                val handle = ResultHandler(this, progressDialog, pathJSONArray, field)
                // Uploading runs off the UI thread; the handler was created here, so its result is
                // handled back on this thread.
                Thread {
                    val message = handle.obtainMessage()
                    message.obj = HttpRequestHelper.uploadFiles(this, pathJSONArray)
                    handle.sendMessage(message)
                }.start()
            }
            // 重新加载表单
            2007 -> loadFormValues()
            // 操作选择记录
            2008 -> {
                val operation = currentOperation ?: return
                // jointCheckupTask returns a list in FIELD_VALUE; every other operation returns
                // one record in RECORD_DATA.
                if (operation.operationId == "jointCheckupTask") {
                    val value = data?.getStringExtra("FIELD_VALUE")?.toJSONArray()?.toJSONList()
                    if (value != null && value.isNotEmpty()) {
                        operationSelectedRecordMethod1(operation, value)
                    }
                } else if (operation.operationId == "allocation") {
                    val value = data?.getStringExtra("RECORD_DATA")?.toJSONObject() ?: return
                    operationSelectedRecordAllocationMethod(operation, value)
                } else {
                    val value = data?.getStringExtra("RECORD_DATA")?.toJSONObject() ?: return
                    operationSelectedRecordMethod(operation, value)
                }
            }
            // 操作提交定位
            2009 -> {
                val value = data?.getStringExtra("GEO_INFO")?.toJSONObject()
                val operation = currentOperation
                if (value != null && operation != null) {
                    operationSubmitLocationMethod(operation, value)
                }
            }
            // 扫码
            2010 -> {
                val field = currentEditField ?: return
                val bundle = data?.extras ?: return
                val result = bundle.getString("result") ?: return
                if (field.fieldModel.isScan) {
                    // The scanned text is stored only after the serial number request calls back;
                    // the response itself is not used.
                    val moduleId = ModuleHelper.getSmallHumpModuleId("serial_no")
                    val serialUrl = UrlHelper.getRecordUrl(moduleId)
                    val params = mutableMapOf<String, Any?>("limit" to -1)
                    val raProgressDialog = WaitDialog.showProgressDialog(this, "")
                    HttpRequestHelper.requestOfBgThreadPost(
                        serialUrl,
                        params
                    ) { _, _ ->
                        runOnUiThread {
                            raProgressDialog.dismiss()
                            setFieldValue(field, result)
                        }
                    }
                } else {
                    setFieldValue(field, result)
                }
            }
            // 工商信息
            2011 -> {
                data?.getStringExtra("BUSINESS_INFO")?.let {
                    setBusinessInfo(it.toJSONObject())
                }
            }
            // OCR 拍照
            2012 -> {
                // Uses the file path kept for the camera capture; if none was kept, nothing
                // happens.
                ocrFilePath?.absolutePath?.let {
                    ocrUnloadPicture(it)
                }
            }
            // OCR 相册
            2013 -> {
                val filePath: String? = data?.data?.let {
                    PhotoHelper.saveImage(this, it)
                }
                filePath?.let {
                    ocrUnloadPicture(it)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // 暂存表单数据到本地，或清除本地草稿
        isNeedTempSaveFormValues?.let {
            tempSaveFormValuesToLocal(!it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        eventService?.unregister()
    }



    // 表单暂存到本地数据
    private fun tempSaveFormValuesToLocal(isClear: Boolean) {
        // 仅新增表单需要暂存本地
        if (formOperationType != FormOperationType.INSERT) {
            return
        }
        // Ends quick editing on visible rows before the values are read.
        endFieldQuickEdit()
        // Clearing passes null to the store; a saved draft is stamped with the current time in
        // milliseconds.
        val formValue = if (isClear) null else getTempSaveFormValues()
        formValue?.putAnyOfCrude("tempSaveTime", Date().time)
        // The draft key is the module id plus the entry operation id, e.g. "m1" and "op1" give
        // "m1_op1".
        val sharedKey = "$moduleId" + "_" + enterOperationId
        SharedPreferencesHelper.putTempSaveFormValues(this, sharedKey, formValue)
    }

    private fun setFormValuesOfTempSave(formJSON: JSONObject, isIntact: Boolean) {
        // 非完整恢复模式下仅恢复的字段类型
        val intactFieldTypeList = listOf(
            FieldModel.FieldType.TEXT_FIELD,
            FieldModel.FieldType.NUMBER_FIELD,
            FieldModel.FieldType.SELECT_FIELD,
            FieldModel.FieldType.MULTI_SELECT_FIELD,
            FieldModel.FieldType.PHOTO_FIELD,
            FieldModel.FieldType.SIGN_FIELD,
            FieldModel.FieldType.CARD_FIELD,
            FieldModel.FieldType.PROVINCE_CITY_FIELD,
            FieldModel.FieldType.TOGGLE_FIELD,
            FieldModel.FieldType.OCR_FIELD
        )
        fieldList.forEach { fieldViewModel ->
            val fieldModel = fieldViewModel.fieldModel
            if (isIntact) {
                // 完整恢复
            } else {
                // 仅恢复可编辑字段
                if (!intactFieldTypeList.contains(fieldModel.xtype)) {
                    return@forEach
                }
            }
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_LIST_FIELD, FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                    val record =
                        formJSON.parseJSONObject(fieldModel.name.split(".").first())
                    record?.let {
                        if (it.length() > 0) {
                            fieldViewModel.setFieldValue(record)
                        }
                    }
                }
                FieldModel.FieldType.LOCATION_FIELD -> {
                    // The draft uses the fixed keys "location", "latitude" and "longtitude" no
                    // matter what the field is named; a zero coordinate counts as missing.
                    val location: String = formJSON.parseString("location")
                    val latitude: Double =
                        formJSON.parseDouble("latitude")
                    val longitude: Double =
                        formJSON.parseDouble("longtitude")
                    if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                        // The value is rebuilt with the key "longitude", not the draft's
                        // "longtitude".
                        val jsonText = "{" +
                                "\"location\":" + JSONObject.quote(location) + "," +
                                "\"latitude\":" + latitude + "," +
                                "\"longitude\":" + longitude +
                                "}"
                        fieldViewModel.setFieldValue(jsonText.toJSONObject())
                    }
                }
                FieldModel.FieldType.DETAIL_FIELD -> {
                    // Detail rows are restored only on insert and only when the key is present.
                    if (formOperationType == FormOperationType.INSERT && formJSON.has(fieldModel.name)) {
                        val value: JSONArray? = formJSON.parseJSONArray(fieldModel.name)
                        fieldViewModel.setFieldValue(value)
                    }
                }
                FieldModel.FieldType.DATE_FIELD -> {
                    val date: String? = formJSON.parseString(fieldModel.name)
                    if (!date.isNullOrEmpty()) {
                        fieldViewModel.setFieldValue(date)
                    }
                }
                FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                    val provinceID: String? = formJSON.parseString(fieldModel.name)
                    if (!provinceID.isNullOrEmpty()) {
                        fieldViewModel.setFieldValue(provinceID)
                        // The city list is loaded to match the restored province.
                        setCityListOfProvinceCityField(fieldViewModel, provinceID)
                    }
                }
                else -> {
                    val value = formJSON.parseAny(fieldModel.name)
                    // Null or empty draft values never overwrite the field's current value.
                    if (value != null && value.toString().isNotEmpty()) {
                        fieldViewModel.setFieldValue(value)
                    }
                }
            }
        }
        // The list is refreshed once, after all fields are set.
        refreshListView()
    }

    // 结束移动端快速编辑状态
    internal fun endFieldQuickEdit() {
        val listView = listView
        if (formOperationType != FormOperationType.LOOK_FORM && listView != null) {
            // Only the rows attached to the RecyclerView are visited; rows off screen are not
            // touched.
            for (index in 0..listView.childCount - 1) {
                val itemView = listView.getChildAt(index)
                (itemView as? FormFieldViewNew)?.quickEditEndEdit()
            }
        }
    }

    private fun setFieldValue(fieldViewModel: FormFieldViewModel, fieldValue: Any?) {
        fieldViewModel.setFieldValue(fieldValue)
        // The entry with the same index is replaced, and the new list is given to both this
        // activity and the adapter before the refresh.
        val fieldList =
            fieldList.map { if (it.index == fieldViewModel.index) fieldViewModel else it }
        this.fieldList = fieldList
        this.listAdapter?.data = fieldList
        refreshListView()
    }

    private fun setFieldValue(fieldName: String, fieldValue: Any?) {
        // An unknown field name is ignored.
        getFieldViewModel(fieldName)?.let {
            setFieldValue(it, fieldValue)
        }
    }

}
