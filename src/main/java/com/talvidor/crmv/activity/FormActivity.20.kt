package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.parseOptString
import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    private var viewModel: ViewModel? = null

    private var moduleId = ""

    private var enterUrl: String = ""
    private var enterSubmitParameters: Map<String, Any> = emptyMap()
    private var enterMenuText = ""
    private var enterOperationId = ""
    private var formValues = JSONObject()

    private var fieldList: List<FormFieldViewModel> = listOf()

    /**
     * Collects the changed form values and detail rows and submits them as a data-modify request.
     */
    private fun submitFormOfDataModify() {
        // An empty entry URL falls back to the generic dataModify insert endpoint.
        var url = enterUrl
        if (url.isEmpty()) {
            url = UrlHelper.insertRecordUrl("dataModify")
        }

        val params = LinkedHashMap<String, Any>()

        val conditions: MutableList<JSONObject> = ArrayList()
        val detailConditions: MutableList<JSONObject> = ArrayList()
        for (field in fieldList) {
            val fieldModel: FieldModel = field.fieldModel
            val fieldType = fieldModel.xtype
            if (fieldType == FieldModel.FieldType.SPLITTER) {
                continue
            }

            // 是否允许提交该字段值
            if (!fieldModel.submitValue) {
                continue
            }

            // Fields that carry a mask definition are never submitted, whatever their value.
            if (field.maskFieldJSON != null) {
                continue
            }

            // In add mode each value goes straight into the request parameters; otherwise only
            // changed fields are sent, as condition objects with old and new values.
            if (fieldModel.isAddDataModify) {
                var targetValue: Any = ""
                if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                    || fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {

                    // 有对应关系的选择列表字段（用类似Account.id来表示）
                    // 被编辑的对象信息(类似Account.XXXXX)
                    val name = fieldModel.name.split(".").first()

                    val targetObject: JSONObject = (field.value as? JSONObject) ?: JSONObject()

                    targetValue = targetObject.parseString("id")

                    params.put(name, targetValue)
                } else if (fieldModel.xtype == FieldModel.FieldType.DATE_FIELD) {
                    targetValue = ""
                    val value = field.value
                    if (value != null) {
                        // If the date cannot be parsed into the service format, an empty string is
                        // sent.
                        targetValue = value.toString().toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: targetValue
                    }
                    params.put(fieldModel.name, targetValue)
                } else {
                    targetValue = ""
                    val value = field.value
                    if (value != null) {
                        targetValue = value
                    }
                    params.put(fieldModel.name, targetValue)
                }
            } else {
                var targetEditName: String = fieldModel.name
                var targetText = ""
                var targetValue = ""
                var sourceText: String? = ""
                var sourceValue: String? = ""
                if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD || fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_TREE_FIELD) {
                    // 有对应关系的选择列表字段（用类似Account.id来表示）
                    // 被编辑的对象信息(类似Account.XXXXX)
                    val name = fieldModel.name.split(".").first()
                    targetEditName = name

                    // With "Account.name", targetEditName becomes "Account" and the display text
                    // is read from the selected object's "name" property.
                    val propertyName = fieldModel.name.split(".").last()

                    val sourceObj = field.value as? JSONObject ?: JSONObject()

                    targetText = sourceObj.parseString(propertyName)
                    targetValue = sourceObj.parseString("id")
                    sourceText = formValues.parseString(fieldModel.name)
                    sourceValue = formValues.parseString("$name.id")
                } else if (fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD) {
                    // A null value becomes the string "null" here and is turned back into ""
                    // before the comparison below.
                    targetValue = field.value.toString()
                    targetText = FieldHelper.getOptionOfText(fieldModel.fieldJson, targetValue)

                    sourceValue = formValues.parseString(fieldModel.name)
                    sourceText = FieldHelper.getOptionOfText(fieldModel.fieldJson, sourceValue!!)
                } else if (fieldModel.xtype == FieldModel.FieldType.MULTI_SELECT_FIELD) {
                    targetValue = field.value.toString()
                    targetText = FieldHelper.getItemOfText(fieldModel.fieldJson, targetValue)

                    sourceValue = formValues.parseString(fieldModel.name)
                    sourceText = FieldHelper.getItemOfText(fieldModel.fieldJson, sourceValue!!)
                } else if (fieldModel.xtype == FieldModel.FieldType.DATE_FIELD) {
                    // If parsing fails, the date is sent as an empty value and text.
                    targetText = field.value.toString().toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: ""
                    targetValue = targetText

                    sourceText = formValues.parseString(fieldModel.name)
                    sourceValue = sourceText
                } else if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD) {
// 明细字段
                    val moduleId: String = fieldModel.moduleId ?: ""

                    val detailParameters: MutableMap<String, Any?> = LinkedHashMap()

                    detailParameters.put("name", fieldModel.name)
                    detailParameters.put("title", fieldModel.label)
                    detailParameters.put("moduleId", ModuleHelper.getUnderLineModuleId(fieldModel.moduleId))
                    detailParameters.put("store", fieldModel.store)


                    // The main record's id and module come from the caller's submit parameters, or
                    // "" when absent.
                    detailParameters.put("mainObjectId", enterSubmitParameters.get("objectId") ?: "")
                    detailParameters.put("mainModuleId", enterSubmitParameters.get("dataModifyModuleId") ?: "")
                    detailParameters.put("viewId", fieldModel.pcViewId)
                    detailParameters.put("relatedFieldName", fieldModel.relatedFieldName)

                    val detailFieldName: String = fieldModel.name

// 源数据
                    val sourceData: JSONArray = formValues.getJSONArray(detailFieldName)
                    val sourceJSONObjects: List<JSONObject> = sourceData.toJSONList()
// 现在的数据
                    val detailData = field.value as? JSONArray
                    var detailJSONObjects: MutableList<JSONObject> = ArrayList()
                    if (detailData != null) {
                        detailJSONObjects = detailData.toJSONList().toMutableList()
                    }
// 获取移除的无效ID数据
                    detailParameters.put("deletes", field.deleteDetailSet.toMutableList().toJSONArray())
// 新增的明细数据
                    val addList = detailJSONObjects.filter {
                        val id: String? = it.parseString("id")
                        id == null || id.isEmpty()
                    }

                    val editList = detailJSONObjects.filter {
                        val id: String? = it.parseString("id")
                        !(id == null || id.isEmpty())
                    }

                    // View lookup order: the field's editViewId, else "<module>MEdit", and an
                    // editViewId in detailPopCondition overrides both.
                    var gridViewId: String? = fieldModel.editViewId
                    if (gridViewId.isNullOrEmpty()) {
                        gridViewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}MEdit"
                    }

                    val detailPopCondition = fieldModel.detailPopCondition
                    if (detailPopCondition != null) {
                        val editViewId = detailPopCondition.parseOptString("editViewId")
                        if (!editViewId.isNullOrEmpty()) {
                            gridViewId = editViewId
                        }
                    }



                    val updateList = mutableListOf<JSONObject>() // 变化了的数据
                    val originalList = mutableListOf<JSONObject>()// 原始的数据

                    // If the module or its view model is missing, only the header and "deletes"
                    // are sent, with no adds, updates or previousValues.
                    val m = ModuleHelper.getModule(moduleId)
                    if (m != null) {
                        val vm = m.getViewModel(gridViewId!!)
                        if (vm != null) {
                            val viewFields = vm.fieldSet

                            val adds = mutableListOf<JSONObject>()
                            addList.forEach { rowObj ->
                                val mapFields = mutableMapOf<String, Any?>()

                                for (f in viewFields) {
                                    // The xtype is lower-cased, so "selectListField" in any case
                                    // matches this branch.
                                    val xtype = f.parseString("xtype")!!.toLowerCase()
                                    if (xtype == "selectlistfield"
                                    ) {
                                        // 有对应关系的选择列表字段（用类似Account.id来表示）
                                        // 被编辑的对象信息(类似Account.XXXXX)
                                        val editFieldId = f.parseString("name")!!.split(".").first()
                                        // New rows send both the related id under the bare key,
                                        // for example "Account", and the display text under the
                                        // full key, for example "Account.name".
                                        mapFields.put(editFieldId, rowObj.parseString("$editFieldId.id"))

                                        val targetTextValue = rowObj.parseAny(f.parseString("name"))
                                        mapFields.put(f.parseString("name"), targetTextValue)
                                    } else {
                                        val value = rowObj.parseAny(f.parseString("name"))
                                        mapFields.put(f.parseString("name"), value)
                                    }
                                }
                                adds.add(mapFields.toJSONObject())
                            }

                            detailParameters.put("adds", adds.toJSONArray())

                            editList.forEach { itVal ->
                                val id = itVal.parseString("id")
                                // Each edited row is matched to its source row by id, and only the
                                // first match is used. An edited row whose id is not in the source
                                // data produces nothing.
                                for (rowObj in sourceJSONObjects) {
                                    if (id != rowObj.parseString("id")) continue
                                    val updateMapSingleRow = mutableMapOf<String, Any?>()
                                    val originalMapSingleRow = mutableMapOf<String, Any?>()

                                    for (f in viewFields) {
                                        val fName = f.parseString("name")
                                        // The id is the match key, not a changed field. It is
                                        // added to a row only once some other field differs.
                                        if (fName!!.toLowerCase() == "id") continue

                                        val xtype = f.parseString("xtype")!!.toLowerCase()
                                        if (xtype == "selectlistfield"
                                        ) {
                                            // 有对应关系的选择列表字段（用类似Account.id来表示）
                                            // 被编辑的对象信息(类似Account.XXXXX)
                                            val editFieldId = f.parseString("name")!!.split(".").first()

                                            val originalValue =
                                                rowObj.parseString(f.parseString("name"))
                                            val originalTextValue =
                                                rowObj.parseString("$editFieldId.id")

                                            val targetValue =
                                                itVal.parseString(f.parseString("name"))
                                            val targetTextValue = itVal.parseString("$editFieldId.id")

                                            // Select-list cells are compared on their
                                            // "$editFieldId.id" values, so a row counts as updated
                                            // only when the referenced id changes. The text
                                            // travels with it.
                                            if (originalTextValue != targetTextValue) {
                                                updateMapSingleRow.put(editFieldId, targetTextValue)
                                                originalMapSingleRow.put(editFieldId, originalTextValue)

                                                updateMapSingleRow.put(f.parseString("name"), targetValue)
                                                originalMapSingleRow.put(f.parseString("name"), originalValue)

                                                updateMapSingleRow.put("id", id)
                                                originalMapSingleRow.put("id", id)
                                            }
                                        } else {

                                            val originalValue =
                                                rowObj.parseString(f.parseString("name"))
                                            val targetValue =
                                                itVal.parseString(f.parseString("name"))

                                            if (originalValue != targetValue) {
                                                updateMapSingleRow.put(f.parseString("name"), targetValue)
                                                originalMapSingleRow.put(
                                                    f.parseString("name"),
                                                    originalValue
                                                )

                                                updateMapSingleRow.put("id", id)
                                                originalMapSingleRow.put("id", id)
                                            }
                                        }
                                    }

                                    // updates and previousValues are appended together, so index i
                                    // in both lists describes the same row.
                                    if (updateMapSingleRow.size > 0) {
                                        updateList.add(updateMapSingleRow.toJSONObject())
                                        originalList.add(originalMapSingleRow.toJSONObject())
                                    }
                                    break
                                }
                            }
                            detailParameters.put("updates", updateList.toJSONArray())
                            detailParameters.put("previousValues", originalList.toJSONArray())
                        }
                    }

                    // Detail fields are reported here and skip the single-field diff below through
                    // the continue.
                    detailConditions.add(detailParameters.toJSONObject())

                    continue
                } else {
                    targetValue = field.value.toString()
                    targetText = targetValue

                    sourceValue = formValues.parseString(fieldModel.name)
                    sourceText = sourceValue
                }
                // This normalises "null" so that a null on one side and an empty value on the
                // other do not count as a change.
                if (targetValue == "null") {
                    targetValue = ""
                }
                if (sourceValue == "null") {
                    sourceValue = ""
                }

                // Values are compared as strings. For example, an original "" and a current ""
                // produce no condition, while "1" against "2" does.
                if (targetValue != sourceValue) {
                    val condition = JSONObject()
                    condition.putAnyOfCrude("fieldName", targetEditName)
                    condition.putAnyOfCrude("fieldText", fieldModel.label)

                    condition.putAnyOfCrude("currentValue", targetValue)
                    condition.putAnyOfCrude("currentText", targetText)


                    condition.putAnyOfCrude("originalValue", sourceValue)
                    condition.putAnyOfCrude("originalText", sourceText)

                    conditions.add(condition)
                }
            }
        }

        detailConditions.toJSONArray().toString()
        // Both condition lists are sent as JSON text inside ordinary form parameters, not as
        // nested objects.
        params.put("detailConditions", detailConditions.toJSONArray().toString())

        params.put("conditions", conditions.toJSONArray().toString())

        params.put("moduleId", moduleId)
        params.put("menuText", enterMenuText)
        params.put("operationId", enterOperationId)

        // Caller parameters are applied last, so they replace same-named keys such as moduleId,
        // menuText or operationId.
        for ((key, value) in enterSubmitParameters) {
            params.put(key, value)
        }
        val dialog = WaitDialog.showProgressDialog(this, "")

        // The progress dialog is dismissed before either outcome is handled. Success needs both a
        // completed request and "success": true in the response.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, jsonResult ->
            dialog.dismiss()
            if (success && jsonResult.parseBoolean("success")) {
                Global.showMessage(LanguagesHelper.getHintSubmitSuccess())
                setResult(RESULT_OK)
                finish()
            } else {
                // An empty or missing server message is replaced by the generic submit-failure
                // text.
                var msg = jsonResult.parseString("msg")
                if (msg?.isNotEmpty() == true) {
                }else{
                    msg = LanguagesHelper.getErrorSubmitFailure()
                }
                Global.showMessage(msg)
            }
        }
    }

}
