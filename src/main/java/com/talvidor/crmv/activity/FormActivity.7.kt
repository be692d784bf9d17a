package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toStringOfServicePattern
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import java.util.Date
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    enum class FormOperationType {
        LOOK_FORM, // 仅查看
        INSERT, // 插入
        UPDATE, // 更新
        SAVE_FORM, // 临时保存后的插入或更新
        BATCH_UPDATE, // 批量更新
        DATA_MODIFY, //数据修改
    }

    var formOperationType: FormOperationType = FormOperationType.LOOK_FORM
    var moduleId = ""
    var formValues = JSONObject()
    private var fieldList: List<FormFieldViewModel> = listOf()
    /**
     * This is the source for initParams lookups. While it is null, those fields are set to null.
     */
    private var enterSuperFormValues : JSONObject? = null

    // Fills every field with its starting value, taken from the form values, the field defaults
    // or the logged-in account, depending on the operation type.
    private fun setFieldValues() {
        // Every field is cleared and locked before any value is assigned, so no field keeps a
        // value from an earlier fill. The loop near the end unlocks all of them only once every
        // field has its value.
        for (model in this.fieldList) {
            model.fieldValue = null
            model.formulaLock = true
        }
        for (model in this.fieldList) {
            if(model.fieldModel.label == "是否更换配件"){
                System.out.print("单价")
            }
            model.formulaLock = true
            val fieldModel = model.fieldModel
            //数据修销类型不设置默认值
            if (fieldModel.isAddDataModify) {
                if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.moduleId == "employee") {
                    model.fieldValue = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}".toJSONObject()
                }
            } else if (fieldModel.isCoverRecordVal && this.formOperationType != FormOperationType.LOOK_FORM) { //是否覆写已有记录值
                model.formulaLock = false
                if(fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD &&
                        fieldModel.defaultFillVal && fieldModel.moduleId == "employee") {
                    model.fieldValue = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}".toJSONObject()
                }else if(fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD &&
                        fieldModel.defaultFillVal && fieldModel.moduleId == "dept") {
                    // A name starting with "branch." takes the account's branch id and name. Any
                    // other dept field takes its department.
                    val value = if(fieldModel.name.startsWith("branch.")){
                        "{\"id\":${LoginHelper.accountModel.branchId},\"name\":\"${LoginHelper.accountModel.branchName}\"}"
                    } else {
                        "{\"id\":${LoginHelper.accountModel.deptId},\"name\":\"${LoginHelper.accountModel.deptName}\"}"
                    }
                    model.fieldValue = value.toJSONObject()
                } else if(fieldModel.xtype == FieldModel.FieldType.DATE_FIELD && fieldModel.isCurrentDate){
                    model.fieldValue = Date().toStringOfServicePattern()
                }else {
                    model.fieldValue = fieldModel.defValue
                }
                // Upload, image, OCR and card fields are cleared after the defaults above, so they
                // never start with a default value.
                if (fieldModel.xtype == FieldModel.FieldType.OCR_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.BASE_OCR_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.BASE_UPLOAD_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.BASE_IMAGE_FIELD ||
                        fieldModel.xtype == FieldModel.FieldType.CARD_FIELD) {
                    model.fieldValue = null
                }
            }
            else {
                when (fieldModel.xtype) {
                    FieldModel.FieldType.SELECT_LIST_FIELD,FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                        val currentField = fieldModel.name.split(".")
                        val currentName = currentField.first()
                        // Offline records hold the selection as a JSON string, and online records
                        // hold a nested object. The key is the part of the name before the first
                        // dot, so "owner.name" reads "owner".
                        val jsonObject = if(formValues.parseBoolean("isOffLine")) formValues.parseString(currentName).toJSONObject() else formValues.parseJSONObject(currentName)
                        if (jsonObject.length() > 0) {
                            model.fieldValue = jsonObject
                            val str = jsonObject.parseString("id")
                            // The callback is empty, so the loaded record is not used at this
                            // point.
                            StoreHelper.loadDataById(fieldModel.moduleId, str) { _, _ ->
                            }
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.INSERT &&
                                fieldModel.moduleId == "employee"){
                            model.formulaLock = false
                            val value = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}"
                            StoreHelper.loadDataById(fieldModel.moduleId, LoginHelper.accountModel.id.toString()) { _, _ ->
                            }
                            model.fieldValue = value.toJSONObject()
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.INSERT &&
                                fieldModel.moduleId == "dept"){
                            model.formulaLock = false
                            val value = if(fieldModel.name.startsWith("branch.")){
                                "{\"id\":${LoginHelper.accountModel.branchId},\"name\":\"${LoginHelper.accountModel.branchName}\"}"
                            } else {
                                "{\"id\":${LoginHelper.accountModel.deptId},\"name\":\"${LoginHelper.accountModel.deptName}\"}"
                            }
                            model.fieldValue = value.toJSONObject()
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.SAVE_FORM &&
                                !formValues.has("id") && fieldModel.moduleId == "employee") {
                            model.formulaLock = false
                            val value = "{\"id\":${LoginHelper.accountModel.id},\"name\":\"${LoginHelper.accountModel.name}\"}"
                            model.fieldValue = value.toJSONObject()
                            StoreHelper.loadDataById(fieldModel.moduleId, LoginHelper.accountModel.id.toString()) { _, _ ->
                            }
                        } else if(fieldModel.defaultFillVal && formOperationType == FormOperationType.SAVE_FORM &&
                                !formValues.has("id") && fieldModel.moduleId == "dept"){
                            model.formulaLock = false
                            val value = if(fieldModel.name.startsWith("branch.")){
                                "{\"id\":${LoginHelper.accountModel.branchId},\"name\":\"${LoginHelper.accountModel.branchName}\"}"
                            } else {
                                "{\"id\":${LoginHelper.accountModel.deptId},\"name\":\"${LoginHelper.accountModel.deptName}\"}"
                            }
                            model.fieldValue = value.toJSONObject()
                        }
                    }
                    FieldModel.FieldType.LOCATION_FIELD -> {
                        val location = formValues.parseString("location")
                        val latitude = formValues.parseDouble("latitude")
                        val longitude = formValues.parseDouble("longtitude")
                        // A latitude or longitude of exactly 0.0 counts as missing. The stored
                        // location is then ignored and, for a new record, a fresh fix is
                        // requested.
                        if (location.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                            val value = "{\"location\":\"${location}\",\"latitude\":$latitude,\"longitude\":$longitude}"
                            model.fieldValue = value.toJSONObject()
                        } else if (this.formOperationType == FormOperationType.INSERT) {
                            val locationHelper = LocationHelper(this)
                            locationHelper.needReverseGeoCode = true
                            // The location arrives later through the callback, after this method
                            // has unlocked the fields and refreshed the list.
                            locationHelper.startLocation {
                                setFieldValue(model, it)
                            }
                        } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id")) {
                            val locationHelper = LocationHelper(this)
                            locationHelper.needReverseGeoCode = true
                            locationHelper.startLocation {
                                setFieldValue(model, it)
                            }
                        }
                    }
                    FieldModel.FieldType.DETAIL_FIELD -> {
                        model.formulaLock = false
                        // Rows passed in for a new record are used as they are.
                        if (this.formOperationType == FormOperationType.INSERT && formValues.has(fieldModel.name)) {
                            model.fieldValue = formValues.parseJSONArray(fieldModel.name)
                        } else {
                            val moduleId = this.moduleId
                            // A null offline-module setting yields an empty list, so stored rows
                            // are used only when the module is listed and the account is offline.
                            val offlineModules = SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList() ?: listOf()
                            if (offlineModules.contains(moduleId) && LoginHelper.accountModel.isOffline && this.formValues.has(fieldModel.name)) {
                                model.fieldValue = this.formValues.parseJSONArray(fieldModel.name)
                            } else {
                                // In every other case, the rows come from setFieldValueOfDetail
                                // rather than from formValues.
                                setFieldValueOfDetail(model)
                            }
                        }
                    }
                    FieldModel.FieldType.DATE_FIELD -> {
                        var currentFieldValue = formValues.parseString(fieldModel.name)
                        // On INSERT, the stored time is reset to initTime o'clock with zero
                        // minutes and seconds. For example, initTime 9 turns a 14:35:20 value into
                        // 09:00:00 on the same day.
                        if(fieldModel.initTime > 0) {
                            val initTime = fieldModel.initTime
                            if (this.formOperationType == FormOperationType.INSERT ) {
                                val date = currentFieldValue.toDateOfServiceFormat()
                                date?.hours = initTime
                                date?.minutes = 0
                                date?.seconds = 0
                                currentFieldValue = date?.toStringOfServicePattern().toString()
                            }
                        }
                        // A stored date wins, and the current date is used only for new records
                        // whose field asks for it.
                        if (currentFieldValue.isNotEmpty()) {
                            model.fieldValue = currentFieldValue
                        } else if (this.formOperationType == FormOperationType.INSERT && fieldModel.isCurrentDate) {
                            model.formulaLock = false
                            model.fieldValue = Date().toStringOfServicePattern()
                        } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id")
                                && fieldModel.isCurrentDate) {
                            model.formulaLock = false
                            model.fieldValue = Date().toStringOfServicePattern()
                        } else if (fieldModel.initParams.isNotEmpty()) {
                            // Only the part before the first colon is used, as the key into
                            // enterSuperFormValues.
                            val keys = fieldModel.initParams.split(":")
                            model.fieldValue = this.enterSuperFormValues?.parseString(keys[0])
                        }
                    }
                    FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                        val value = formValues.parseString(fieldModel.name)
                        if (value.isNotEmpty()) {
                            model.fieldValue = value
                            // The city list is built from the stored value, so it matches the
                            // province already selected.
                            setCityListOfProvinceCityField(model, value)
                        }
                    }
                    FieldModel.FieldType.SELECT_FIELD -> {
                        // The display text is fetched on a background thread. The value and its
                        // text are set only when the request succeeds, followed by a list refresh;
                        // on failure the field stays null.
                        if(fieldModel.notFirstLoad){
                            val value = formValues.parseAny(fieldModel.name)
                            val param = mutableMapOf<String?, Any?>()
                            param["dict"] = model.fieldModel.dataDictId
                            param["item"] = value
                            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getDicDataItemText, param) { isSuccess, data ->
                                if (isSuccess) {
                                    val text = data.parseString("data")
                                    model.setSeletFieldValueAndShowString(value, text)
                                    refreshListView()
                                }
                            }
                        }else {
                            val value = formValues.parseAny(fieldModel.name)
                            // An empty stored value falls back to the default. The literal
                            // "undefined" is skipped and leaves the field null, without taking the
                            // default.
                            if (value.toString().isNotEmpty()) {
                                if(value != "undefined") {
                                    model.fieldValue = value
                                }
                            } else if (this.formOperationType == FormOperationType.INSERT && fieldModel.defValue != null) {
                                model.formulaLock = false
                                model.fieldValue = fieldModel.defValue
                            } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id") &&
                                    fieldModel.defValue != null) {
                                model.formulaLock = false
                                model.fieldValue = fieldModel.defValue
                            }
                        }
                    }
                    else -> {
                        val value = formValues.parseAny(fieldModel.name)
                        // Same rule as for select fields: the empty string falls back to the
                        // default, and "undefined" leaves the field null.
                        if (value.toString().isNotEmpty()) {
                            if(value != "undefined") {
                                model.fieldValue = value
                            }
                        } else if (this.formOperationType == FormOperationType.INSERT && fieldModel.defValue != null) {
                            model.formulaLock = false
                            model.fieldValue = fieldModel.defValue
                        } else if (this.formOperationType == FormOperationType.SAVE_FORM && !this.formValues.has("id") &&
                            fieldModel.defValue != null) {
                            model.formulaLock = false
                            model.fieldValue = fieldModel.defValue
                        }
                    }
                }

                // This runs after the type-specific branch, so initParams overrides any value set
                // above, including a stored one. A null enterSuperFormValues leaves the field
                // null.
                if (fieldModel.initParams.isNotEmpty()) {
                    val keys = fieldModel.initParams.split(":")
                    model.fieldValue = this.enterSuperFormValues?.parseString(keys[0])
                }
            }
        }

        // All fields are unlocked together, only after every synchronous assignment is done. This
        // includes the fields that stayed locked because they took stored values.
        for (model in this.fieldList) {
            model.formulaLock = false
        }

        // A single refresh shows all the values assigned above. Asynchronous results refresh or
        // set their own fields later.
        refreshListView()
    }

}
