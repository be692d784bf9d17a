package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LocationHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import java.util.Date
import org.json.JSONObject

class FormActivity : Activity(),PrintUtil.PrinterBinderListener  {
    enum class FormOperationType {
        LOOK_FORM,//查看表单
        INSERT,//插入表单
        UPDATE,//更新表单
        SAVE_FORM,//保存暂存表单
        BATCH_UPDATE,//批量编辑
        DATA_MODIFY//批量修改
    }

    /**
     * 等待回调的异步加载数
     */
    var taskNum=0
    internal var moduleId = ""
    internal var formOperationType = FormOperationType.LOOK_FORM
    internal var formValues = JSONObject()
    private var fieldList = listOf<FormFieldViewModel>()
    private var enterSuperFormValues: JSONObject? = null

    /**
     * Fills every field in two passes: first each field is cleared to null with all four locks on,
     * then each is filled from the record, a default or the account. Doing the clear first means
     * no value from an earlier fill survives.
     */
    private fun setFieldValuesFrist() {
        //录入类型所有表单值重置
        for (fieldViewModel in fieldList) {
            fieldViewModel.fieldValue = null
            fieldViewModel.isFormulaLock = true
            fieldViewModel.isCustomPriceLock = true
            fieldViewModel.isSalesOrgPriceLock = true
            fieldViewModel.isGuanlianLock = true
        }

        for (fieldViewModel in fieldList) {
            if(fieldViewModel.fieldModel.label=="是否更换配件"){
                System.out.print("单价")
            }
            val fieldModel = fieldViewModel.fieldModel
            //添加数据修改表单处理
            if(fieldModel.isAddDataModify){
                if (fieldModel.xtype === FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.moduleId == "employee") {
                    // Builds the account reference as JSON text, e.g. id 5 and name "A" give
                    // {"id":5,"name":"A"}.
                    fieldViewModel.fieldValue = ("{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}").toJSONObject()
                }

                continue
            }
            //覆盖记录值：非查看时使用默认值
            if (fieldModel.isCoverRecordVal && formOperationType !== FormOperationType.LOOK_FORM) {
                if (fieldModel.xtype === FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.defaultFillVal && fieldModel.moduleId == "employee") {
                    fieldViewModel.fieldValue = ("{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}").toJSONObject()
                } else if (fieldModel.xtype === FieldModel.FieldType.SELECT_LIST_FIELD && fieldModel.defaultFillVal && fieldModel.moduleId == "dept") {
                    // A name starting with "branch." takes the account's branch; any other name
                    // takes its department.
                    fieldViewModel.fieldValue = if (fieldModel.name.startsWith("branch."))
                        ("{\"id\":" + LoginHelper.getAccountModel().branchId + ",\"name\":\"" + LoginHelper.getAccountModel().branchName + "\"}").toJSONObject()
                    else
                        ("{\"id\":" + LoginHelper.getAccountModel().deptId + ",\"name\":\"" + LoginHelper.getAccountModel().deptName + "\"}").toJSONObject()
                } else if (fieldModel.xtype === FieldModel.FieldType.DATE_FIELD && fieldModel.isCurrentDate) {
                    fieldViewModel.fieldValue = Date().toStringOfServicePattern()
                } else {
                    fieldViewModel.fieldValue = fieldModel.defValue
                }
                //图片相关组件值置空
                if (fieldModel.xtype === FieldModel.FieldType.OCR_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.BASE_OCR_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.BASE_UPLOAD_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.BASE_IMAGE_FIELD
                        || fieldModel.xtype === FieldModel.FieldType.CARD_FIELD) {
                    fieldViewModel.fieldValue = null
                }
            } else {
                when (fieldModel.xtype) {
                    FieldModel.FieldType.DETAIL_FIELD -> {
                        // A new record that already carries this detail field's value uses it
                        // directly, without loading detail data.
                        if (formOperationType === FormOperationType.INSERT && formValues.has(fieldModel.name!!)) {
                            fieldViewModel.fieldValue = formValues.parseJSONArray(fieldModel.name)
                        } else {
                            //离线模块且处于离线状态时直接使用表单值
                            val moduleId = this.moduleId
                            // A missing preference gives an empty list, so the detail is then
                            // always loaded through setFieldValueOfDetail.
                            val list = SharedPreferencesHelper.getOfflineModule(this)?.toJSONArray()?.toStringList() ?: listOf()
                            if (list.contains(moduleId) && LoginHelper.getAccountModel().isOffline && formValues.has(fieldModel.name!!)) {
                                fieldViewModel.fieldValue = formValues.parseJSONArray(fieldModel.name)
                            } else {
                                setFieldValueOfDetail(fieldViewModel)
                            }
                        }
                    }
                    FieldModel.FieldType.SELECT_LIST_FIELD, FieldModel.FieldType.SELECT_LIST_TREE_FIELD -> {
                        // The record holds the reference under the name's first segment, e.g.
                        // "customer.name" reads "customer". A name without a dot is used whole.
                        val key = fieldModel.name.split(".").first()
                        //单据值如果是离线返回的话处理
                        val value: JSONObject = if(formValues.parseBoolean("isOffLine")){
                            formValues.parseString(key).toJSONObject()
                        } else {
                            formValues.parseJSONObject(key)
                        }
                        // An empty object means no stored reference, so the default branches below
                        // apply.
                        if (value.length() > 0) {
                            fieldViewModel.fieldValue = value

                            val id = value.parseString("id")
                            // Counts a pending load before it starts. The callback always
                            // decrements and calls huifu, success or not; on failure the field
                            // keeps the value read from the record.
                            taskNum++
                            StoreHelper.loadDataById(fieldModel.moduleId!!, id) { isSuccess, obj ->
                                if(isSuccess){
                                    fieldViewModel.fieldValue = obj
                                }
                                taskNum--
                                huifu()
                            }
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.INSERT && fieldModel.moduleId == "employee") {
                            val dafValue = "{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}"
                            taskNum++
                            StoreHelper.loadDataById(fieldModel.moduleId!!, LoginHelper.getAccountModel().id.toString()) { isSuccess, obj ->
                                if(isSuccess){
                                    fieldViewModel.fieldValue = obj
                                }
                                taskNum--
                                huifu()
                            }
                            fieldViewModel.fieldValue = dafValue.toJSONObject()
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.INSERT && fieldModel.moduleId == "dept") {
                            fieldViewModel.fieldValue = if (fieldModel.name.startsWith("branch."))
                                ("{\"id\":" + LoginHelper.getAccountModel().branchId + ",\"name\":\"" + LoginHelper.getAccountModel().branchName + "\"}").toJSONObject()
                            else
                                ("{\"id\":" + LoginHelper.getAccountModel().deptId + ",\"name\":\"" + LoginHelper.getAccountModel().deptName + "\"}").toJSONObject()
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id") && fieldModel.moduleId == "employee") {
                            val dafValue = "{\"id\":" + LoginHelper.getAccountModel().id + ",\"name\":\"" + LoginHelper.getAccountModel().name + "\"}"
                            fieldViewModel.fieldValue = dafValue.toJSONObject()
                            taskNum++
                            StoreHelper.loadDataById(fieldModel.moduleId!!, LoginHelper.getAccountModel().id.toString()) { isSuccess, obj ->
                                if(isSuccess){
                                    fieldViewModel.fieldValue = obj
                                }
                                taskNum--
                                huifu()

                            }
                        } else if (fieldModel.defaultFillVal && formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id") && fieldModel.moduleId == "dept") {
                            val dafValue = if (fieldModel.name.startsWith("branch."))
                                "{\"id\":" + LoginHelper.getAccountModel().branchId + ",\"name\":\"" + LoginHelper.getAccountModel().branchName + "\"}"
                            else
                                "{\"id\":" + LoginHelper.getAccountModel().deptId + ",\"name\":\"" + LoginHelper.getAccountModel().deptName + "\"}"
                            fieldViewModel.fieldValue = dafValue.toJSONObject()
                        }
                    }

                    FieldModel.FieldType.PROVINCE_CITY_FIELD -> {
                        var value = formValues.parseString(fieldModel.name)
                        if (value.isNotEmpty()) {
                            //省
                            fieldViewModel.fieldValue = value
                            //市
                            setCityListOfProvinceCityField(fieldViewModel, value)
                        }
                    }

                    FieldModel.FieldType.SELECT_FIELD -> {
                        //表单有值
                        val value=formValues.parseAny(fieldModel.name)
                        // Only the dictionary item's display text is fetched, on a background
                        // thread. The field is set and the list refreshed only when the request
                        // succeeds; on failure the field keeps no value.
                        if(fieldModel.notFirstLoad){
                            val map= mutableMapOf<String,Any?>()
                            map["dict"]=fieldViewModel.fieldModel.dataDictId
                            map["item"]=value
                            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getDicDataItemText,map){
                                isSuccessful,json->
                                if(isSuccessful){
                                    val evName=json.parseString("data")
                                    fieldViewModel.setSeletFieldValueAndShowString(value,evName)
                                    refreshListView()
                                }
                            }
                        } else {
                            //注意：值为"undefined"问题
                            if(value.toString().isNotEmpty()){
                                // The literal text "undefined" counts as no value and leaves the
                                // field null.
                                if(value!="undefined"){
                                    fieldViewModel.fieldValue=value
                                }
                            }else{//表单无值
                                //添加表单
                                if(formOperationType===FormOperationType.INSERT&&fieldModel.defValue!=null){
                                    fieldViewModel.fieldValue=fieldModel.defValue
                                }else{//编辑
                                    if(formOperationType===FormOperationType.SAVE_FORM&&!formValues.has("id")&&fieldModel.defValue!=null){
                                        fieldViewModel.fieldValue=fieldModel.defValue
                                    }
                                }
                            }
                        }

                    }

                    FieldModel.FieldType.DATE_FIELD -> {
                        //从表单值中获取初始值
                        var value = formValues.parseString(fieldModel.name)

                        // Only on insert, the hour is forced to initTime and minutes and seconds
                        // to zero. For example, 14:35:20 with initTime 9 becomes 09:00:00 on the
                        // same day.
                        if(fieldModel.initTime>0){
                            if(fieldModel.initTime>0){
                                //赋值初始化时间
                                val initTime=fieldModel.initTime
                                if(formOperationType===FormOperationType.INSERT){
                                    //添加才赋值
                                    val date=value.toDateOfServiceFormat()
                                    date?.hours = initTime
                                    date?.minutes = 0//也初始化分秒
                                    date?.seconds = 0
                                    //输出date值
                                    value=date?.toStringOfServicePattern().toString()
                                }
                            }
                        }
                        // Priority: stored value, then today's date for new records or drafts
                        // without an id, then the value from enterSuperFormValues.
                        if (value.isNotEmpty()) fieldViewModel.fieldValue = value
                        else if (formOperationType === FormOperationType.INSERT && fieldModel.isCurrentDate)
                            fieldViewModel.fieldValue = Date().toStringOfServicePattern()
                        else if (formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id") && fieldModel.isCurrentDate)
                            fieldViewModel.fieldValue = Date().toStringOfServicePattern()
                        else if (fieldModel.initParams.isNotEmpty()) {
                            // The key is the text before the first colon, e.g. "start:x" reads
                            // "start".
                            val key = fieldModel.initParams.split(":")[0]
                            val result = enterSuperFormValues?.parseString(key)
                            if (!result.isNullOrEmpty()) fieldViewModel.fieldValue = result
                        }
                    }
                    FieldModel.FieldType.LOCATION_FIELD -> {
                        // A location counts as present only when the text is non-empty and neither
                        // coordinate is exactly 0.0. The longitude is read from the key
                        // "longtitude".
                        val locationString = formValues.parseString("location")
                        val latitude = formValues.parseDouble("latitude")
                        val longitude = formValues.parseDouble("longtitude")
                        if (locationString.isNotEmpty() && latitude != 0.0 && longitude != 0.0) {
                            fieldViewModel.fieldValue = "{\"location\":\"$locationString\",\"latitude\":$latitude,\"longitude\":$longitude}".toJSONObject()
                        } else if (formOperationType === FormOperationType.INSERT) {
                            // No stored location on a new record: locating starts with reverse
                            // geocoding, and the field is filled later in the callback.
                            LocationHelper(this).let {
                                it.needReverseGeoCode = true
                                it.startLocation {
                                    setFieldValue(fieldViewModel, it)
                                }
                            }
                        } else if (formOperationType === FormOperationType.SAVE_FORM && !formValues.has("id")) {
                            LocationHelper(this).let {
                                it.needReverseGeoCode = true
                                it.startLocation {
                                    setFieldValue(fieldViewModel, it)
                                }
                            }
                        }
                    }
                    else -> {
                        //表单有值
                        val value=formValues.parseAny(fieldModel.name)
                        //注意：值为"undefined"问题
                        if(value.toString().isNotEmpty()){
                            if(value!="undefined"){
                                fieldViewModel.fieldValue=value
                            }
                        }else{//表单无值
                            //添加表单
                            if(formOperationType===FormOperationType.INSERT&&fieldModel.defValue!=null){
                                fieldViewModel.fieldValue=fieldModel.defValue
                            }else{//编辑
                                if(formOperationType===FormOperationType.SAVE_FORM&&!formValues.has("id")&&fieldModel.defValue!=null){
                                    fieldViewModel.fieldValue=fieldModel.defValue
                                }
                            }
                        }

                    }
                }//when end
                // Runs after the type-specific fill for every field in this branch, so a non-empty
                // value from enterSuperFormValues overrides whatever was set above. An empty or
                // missing value leaves the field as it is.
                if(fieldModel.initParams.isNotEmpty()){
                    //表单值复写
                    val key = fieldModel.initParams.split(":")[0]
                    val result = enterSuperFormValues?.parseString(key)
                    if (!result.isNullOrEmpty()) fieldViewModel.fieldValue = result
                }
            }
        }
        // One refresh after the synchronous pass. Values that arrive later are shown through their
        // own callbacks.
        refreshListView()
    }
}
