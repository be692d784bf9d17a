package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.ExternalStorageHelper
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.PhotoHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import java.io.File
import org.json.JSONObject

/**
 * Each field type opens a picker or editor with its own request code: 2002 single select and tree,
 * 2003 multi select, 2004 linked select, 2005 multi linked select, 2012 camera and 2013 gallery
 * for OCR.
 */
class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    private var currentEditField: FormFieldViewModel? = null

    private var ocrFilePath: File? = null
    private var currentOperation: OperationModel? = null

    private var enterSuperFormValues: JSONObject? = null
    private var selectListTextMatchCondition: JSONObject? = null

    var moduleId: String = ""

    /**
     * 字段类型: 选择列表
     */
    private fun fieldEditOfSelectListField() {
        // Read-only fields never open a picker. The field must exist before any field config is
        // read.
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // 模块
        if (currentEditField!!.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        //视图
        if (currentEditField!!.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val parameters: MutableMap<String, Any?> = mutableMapOf()
        // The form values are read once here, so every parameter below is built from the same
        // snapshot.
        val formValues = getRealTimeFormValues()
        //参数
        val paramNameParams = FieldHelper.parseParamName(
            currentEditField!!.fieldModel.paramName,
            formValues
        )
        val superPopFormParams = FieldHelper.parseParamName(
            currentEditField!!.fieldModel.parentFormParams,
            formValues
        )
        val initValues = paramNameParams?.initValues ?: JSONObject()
        val superInitValues = superPopFormParams?.initValues ?: JSONObject()
        // 合并初始值
        initValues.addAll(superInitValues)
        // Keys are written into one map in order: paramName, pre-fields, flags, then fixed params
        // and the field names. A later write to the same key replaces the earlier value, so fixed
        // params take precedence over paramName and pre-field values.
        if (paramNameParams?.parameters != null) {
            for (entry in paramNameParams.parameters!!) {
                parameters[entry.key] = entry.value
            }
        }
        // 前提字段
        if (currentEditField!!.fieldModel.preFields.isNotEmpty()) {
            val preFieldsParams =
                FieldHelper.parseParamName(currentEditField!!.fieldModel.preFields, formValues)
            val preFieldsParameters = preFieldsParams?.parameters ?: mapOf<String, Any?>()
            for (entry in preFieldsParameters) {
                val fieldApi = entry.key
                val fieldValue = entry.value
                val matchField = containsCorrespondField(fieldApi)
                // An empty value blocks the picker only when its key matches a field on this form.
                // An unmatched key is passed on with its value as is.
                if ("$fieldValue".isEmpty() && matchField != null) {
                    Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(matchField.fieldModel.label))
                    return
                }
                parameters[fieldApi] = fieldValue
            }
        }
        // 排除 人员
        if (currentEditField!!.fieldModel.isExcludeEmp) {
            parameters.put("isExcludeEmp", true)
        }
        // 查看所有部门数据
        if (currentEditField!!.fieldModel.isViewAllDeptData) {
            parameters.put("isViewAllDeptData", true)
        }
        // 只搜索拥有者
        if (currentEditField!!.fieldModel.onlySearchOwner) {
            parameters.put("onlySearchOwner", true)
        }
        // 指定人员的上下级字段
        if (currentEditField!!.fieldModel.empUpperAndLowerFields.isNotEmpty()) {
            parameters.put("empUpperAndLowerFields", currentEditField!!.fieldModel.empUpperAndLowerFields)
        }
        // 固定参数
        val fixedParams = ParametersHelper.parseFixedParameters(currentEditField!!.fieldModel.fixedParams)
        if (fixedParams != null) {
            for (entry in fixedParams) {
                parameters[entry.key!!] = entry.value
            }
        }
        // 选择人员的字段
        if (currentEditField!!.fieldModel.relEmpRangeSearchFieldName.isNotEmpty()) {
            parameters.put("relEmpRangeSearchFieldName", currentEditField!!.fieldModel.relEmpRangeSearchFieldName)
        }
        // 人员范围的字段
        if (currentEditField!!.fieldModel.empRangeFieldName.isNotEmpty()) {
            parameters.put("empRangeFieldName", currentEditField!!.fieldModel.empRangeFieldName)
        }
        // 额外用户菜单
        if (currentEditField!!.fieldModel.extraUserMenuIds.isNotEmpty()) {
            parameters.put("extraUserMenuIds", currentEditField!!.fieldModel.extraUserMenuIds)
        }
        // 搜索条件
        val searchConditions = ParametersHelper.parseSearchConditions(currentEditField!!.fieldModel.extraCondition, formValues)

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", currentEditField!!.fieldModel.moduleId)
        intent.putExtra("VIEW_ID", currentEditField!!.fieldModel.viewId)
        // SELECT_TYPE 1 is single select and 2 is multi select.
        intent.putExtra("SELECT_TYPE", 1)
        // 查询参数
        if (parameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        }
        // 查询条件
        if (searchConditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchConditions.toJSONArray().toString())
        }
        // 初始值
        intent.putExtra("ENTER_INIT_VALUES", initValues.toString())
        // The tree field also uses 2002, so both results come back under the same request code.
        startActivityForResult(intent, 2002)
    }

    /**
     * 字段类型: 多选列表
     */
    private fun fieldEditOfSelectListMultiField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // 模块
        if (currentEditField!!.fieldModel.moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        //视图
        if (currentEditField!!.fieldModel.viewId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintViewNotConfigure)
            return
        }
        val parameters: MutableMap<String, Any?> = mutableMapOf()
        val formValues = getRealTimeFormValues()
        //参数
        val paramNameParams = FieldHelper.parseParamName(
            currentEditField!!.fieldModel.paramName,
            formValues
        )
        // Unlike single select, no parent-form init values are merged here.
        if (paramNameParams?.parameters != null) {
            for (entry in paramNameParams.parameters!!) {
                parameters[entry.key] = entry.value
            }
        }
        // 前提字段
        if (currentEditField!!.fieldModel.preFields.isNotEmpty()) {
            val preFieldsParams =
                FieldHelper.parseParamName(currentEditField!!.fieldModel.preFields, formValues)
            val preFieldsParameters = preFieldsParams?.parameters ?: mapOf<String, Any?>()
            for (entry in preFieldsParameters) {
                val fieldApi = entry.key
                val fieldValue = entry.value
                val matchField = containsCorrespondField(fieldApi)
                if ("$fieldValue".isEmpty() && matchField != null) {
                    Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(matchField.fieldModel.label))
                    return
                }
                parameters[fieldApi] = fieldValue
            }
        }
        // 排除 人员
        if (currentEditField!!.fieldModel.isExcludeEmp) {
            parameters.put("isExcludeEmp", true)
        }
        // 查看所有部门数据
        if (currentEditField!!.fieldModel.isViewAllDeptData) {
            parameters.put("isViewAllDeptData", true)
        }
        // 只搜索拥有者
        if (currentEditField!!.fieldModel.onlySearchOwner) {
            parameters.put("onlySearchOwner", true)
        }
        // 指定人员的上下级字段
        if (currentEditField!!.fieldModel.empUpperAndLowerFields.isNotEmpty()) {
            parameters.put("empUpperAndLowerFields", currentEditField!!.fieldModel.empUpperAndLowerFields)
        }
        // 固定参数
        val fixedParams = ParametersHelper.parseFixedParameters(currentEditField!!.fieldModel.fixedParams)
        if (fixedParams != null) {
            for (entry in fixedParams) {
                parameters[entry.key!!] = entry.value
            }
        }
        // 选择人员的字段
        if (currentEditField!!.fieldModel.relEmpRangeSearchFieldName.isNotEmpty()) {
            parameters.put("relEmpRangeSearchFieldName", currentEditField!!.fieldModel.relEmpRangeSearchFieldName)
        }
        // 人员范围
        if (currentEditField!!.fieldModel.empRangeFieldName.isNotEmpty()) {
            parameters.put("empRangeFieldName", currentEditField!!.fieldModel.empRangeFieldName)
        }
        // 额外用户菜单
        if (currentEditField!!.fieldModel.extraUserMenuIds.isNotEmpty()) {
            parameters.put("extraUserMenuIds", currentEditField!!.fieldModel.extraUserMenuIds)
        }
        // 搜索条件
        val searchConditions = ParametersHelper.parseSearchConditions(currentEditField!!.fieldModel.extraCondition, formValues)

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", currentEditField!!.fieldModel.moduleId)
        intent.putExtra("VIEW_ID", currentEditField!!.fieldModel.viewId)
        intent.putExtra("SELECT_TYPE", 2)
        intent.putExtra("ENTER_FIELD_LABEL", currentEditField!!.fieldModel.label)
        // 查询参数
        if (parameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        }
        // 查询条件
        if (searchConditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchConditions.toJSONArray().toString())
        }
        // 初始值
        if (paramNameParams != null) {
            intent.putExtra("ENTER_INIT_VALUES", paramNameParams.initValues.toString())
        }
        // 当前已选中的数据
        if (currentEditField!!.value.toString().toJSONArray().toJSONList().size > 0) {
            intent.putExtra("ENTER_INIT_SELECT_VALUES", currentEditField!!.value.toString())
        }
        startActivityForResult(intent, 2003)
    }

    /**
     * 字段类型: 联动选择列表
     */
    private fun fieldEditOfSelectListTextField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // popupCfg
        if (currentEditField!!.fieldModel.popupCfg.isEmpty()) {
            return
        }
        // The popup config holds relationField plus a list of conditions. If either is empty,
        // nothing opens.
        val popupCfg = currentEditField!!.fieldModel.popupCfg.toString().toJSONObject()
        val relationField = popupCfg.parseString("relationField")
        val conditions = popupCfg.parseString("conditions").toJSONArray().toJSONList()
        if (relationField.isEmpty() || conditions.isEmpty()) {
            return
        }
        // 主动关联字段
        val relationFormField = getFieldViewModel(relationField) ?: return
        val relationValue = relationFormField.value?.toString()
        if (relationValue.isNullOrEmpty()) {
            Global.showMessage(LanguagesHelper.hintRelationFieldMustExistValue(relationFormField.fieldModel.label))
            return
        }
        // 查找匹配的规则
        val matchCondition = conditions.find {
            val relationValues = it.parseJSONArray("relationValue").toStringList()
            relationValues.contains(relationValue)
        }
        if (matchCondition == null) {
            Global.showMessage(LanguagesHelper.hintNotFindMatchingCondition)
            return
        }
        // 模块id
        val moduleId = matchCondition.parseString("moduleId")
        // 视图id
        val viewId = matchCondition.parseString("paramViewId")
        // 模块和视图不能为空
        if (moduleId.isEmpty() || viewId.isEmpty()) {
            return
        }
        // This is set only after module and view pass the check, so a silent return above keeps
        // the previous match.
        selectListTextMatchCondition = matchCondition
        // 固定参数
        val fixedParams = ParametersHelper.parseFixedParameters(matchCondition.parseString("finalParams"))
        // 搜索条件
        val searchConditions = ParametersHelper.parseSearchConditions(matchCondition.parseString("extraCondition"))

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        intent.putExtra("SELECT_TYPE", 1)
        // 查询参数
        if (fixedParams != null && fixedParams.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", fixedParams.toJSONObject().toString())
        }
        // 查询条件
        if (searchConditions != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", searchConditions.toJSONArray().toString())
        }
        startActivityForResult(intent, 2004)
    }

    /**
     * 字段类型: 多选联动列表
     */
    private fun fieldEditOfSelectListMultiTextField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        // popupCfg
        if (currentEditField!!.fieldModel.popupCfg.isEmpty()) {
            return
        }
        // Module and view come straight from popupCfg here, with no relation field or condition
        // lookup.
        val popupCfg = currentEditField!!.fieldModel.popupCfg.toString().toJSONObject()
        // 模块id
        val moduleId = popupCfg.parseString("moduleId")
        // 视图id
        val viewId = popupCfg.parseString("paramViewId")
        // 模块和视图不能为空
        if (moduleId.isEmpty() || viewId.isEmpty()) {
            return
        }
        // 参数
        val parameters = mutableMapOf<String, Any?>()
        // 表单实时值
        val formValues = getRealTimeFormValues()
        // 上级表单参数
        val searchConditionsByForm = popupCfg.parseString("formSearchConditions")
        val superFormValues = enterSuperFormValues
        // Parent form values exist only when this form was entered from another form. Without
        // them, formSearchConditions is skipped.
        if (searchConditionsByForm.isNotEmpty() && superFormValues != null) {
            val tempParams = ParametersHelper.parseDynamicParameters(searchConditionsByForm, superFormValues)
            if (tempParams != null) {
                for (entry in tempParams) {
                    parameters[entry.key] = entry.value
                }
            }
        }
        // searchConditions
        val searchConditions = popupCfg.parseString("searchConditions")
        // These are written after the parent-form parameters, so current form values replace
        // parent values on the same key.
        val tempParams = ParametersHelper.parseDynamicParameters(searchConditions, formValues)
        if (tempParams != null) {
            for (entry in tempParams) {
                parameters[entry.key] = entry.value
            }
        }
        // finalParams
        val finalSearchConditions = popupCfg.parseString("finalParams")
        val finalParams = ParametersHelper.parseFixedParameters(finalSearchConditions)
        // finalParams are written last and replace any dynamic parameter with the same key.
        if (finalParams != null) {
            for (entry in finalParams) {
                parameters[entry.key] = entry.value
            }
        }
        // 搜索条件
        val rule = popupCfg.parseString("rule")
        // The rule string becomes the search conditions, resolved against the current form values.
        val finalSearchConditions1 = ParametersHelper.parseSearchConditions(rule, formValues)

        val intent = Intent(this@FormActivity, ListActivity2::class.java)
        intent.putExtra("MODULE_ID", moduleId)
        intent.putExtra("VIEW_ID", viewId)
        //多选
        intent.putExtra("SELECT_TYPE", 2)
        intent.putExtra("ENTER_FIELD_LABEL", currentEditField!!.fieldModel.label)
        // 查询参数
        if (parameters.isNotEmpty()) {
            intent.putExtra("ENTER_SEARCH_PARAMETERS", parameters.toJSONObject().toString())
        }
        // 查询条件
        if (finalSearchConditions1 != null) {
            intent.putExtra("ENTER_SEARCH_CONDITIONS", finalSearchConditions1.toJSONArray().toString())
        }
        startActivityForResult(intent, 2005)
    }

    /**
     * 字段类型: 树选择
     */
    private fun fieldEditOfSelectListTreeField() {
        if (currentEditField == null || currentEditField!!.readOnly) {
            return
        }
        val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", currentEditField!!.fieldModel.fieldJson.toString())
        startActivityForResult(intent, 2002)
    }

    /**
     * 字段类型: 编辑器
     */
    private fun fieldEditOfHtmlEditorField() {
        // Read-only fields still open the editor, with READONLY passed along. startActivity
        // expects no result, so nothing returns to this form.
        if (currentEditField == null) {
            return
        }
        val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
        intent.putExtra("FIELD_MODEL", currentEditField!!.fieldModel.fieldJson.toString())
        intent.putExtra("FIELD_VALUE", currentEditField!!.value?.toString())
        intent.putExtra("READONLY", currentEditField!!.readOnly)
        startActivity(intent)
    }

    /**
     * 字段类型: OCRImage
     */
    private fun fieldEditOfOCRField() {
        if (currentEditField == null) {
            return
        }
        // The title is JSON-quoted, but ocrType is appended unquoted and must already be a valid
        // JSON value. For example, title Invoice with ocrType 1 gives
        // {"id":"ocrFieldEdit","text":"Invoice","ocrType":1}.
        val jsonStr = "{\"id\":\"ocrFieldEdit\",\"text\":" + JSONObject.quote(currentEditField!!.title) + ",\"ocrType\":" + currentEditField!!.fieldModel.ocrType + "}"
        val operationModel = OperationModel(moduleId, jsonStr.toJSONObject())
        val sheetDialog = ActionSheetDialog2(this@FormActivity)
        sheetDialog.addAction(LanguagesHelper.sheetCamera) {
            //照相机拍摄的照片存储位置
            val photoFile = ExternalStorageHelper.createPhotoPath(this@FormActivity)
            // The photo path is stored before the camera intent is checked. currentOperation
            // changes only when a camera or gallery intent is actually started.
            ocrFilePath = photoFile
            val intentFromCapture = PhotoHelper.goCamera(this@FormActivity, photoFile)
            if (intentFromCapture != null) {
                currentOperation = operationModel
                startActivityForResult(intentFromCapture, 2012)
            }
        }
        sheetDialog.addAction(LanguagesHelper.sheetPhotoLibrary) {
            val intentFromGallery = PhotoHelper.goAlbum(this@FormActivity)
            if (intentFromGallery != null) {
                currentOperation = operationModel
                startActivityForResult(intentFromGallery, 2013)
            }
        }
        sheetDialog.show()
    }

}
