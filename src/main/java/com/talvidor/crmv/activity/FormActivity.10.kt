package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import com.example.lc_print_sdk.PrintUtil
import com.google.zxing.activity.CaptureActivity
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.FieldModel.FieldType.*
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.ProvenceCityHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.views.FormFieldView
import com.talvidor.crmv.views.SpeechBlendInputTextView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * Form screen for viewing and editing one record. It also receives printer binding callbacks
 * through PrintUtil.PrinterBinderListener.
 */
class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    private var listView: RecyclerView? = null
    private var speechInputView: SpeechBlendInputTextView? = null

    var moduleId = ""
    /**
     * Until another operation type is assigned, the form behaves as read-only viewing.
     */
    private var formOperationType = FormOperationType.LOOK_FORM
    private var formValues = JSONObject()
    private var fieldList: List<FormFieldViewModel> = listOf()
    private val fieldMap = mutableMapOf<String, FormFieldViewModel>()
    /**
     * Counts loads still running. Each load increments it before it starts and decrements it in
     * its callback.
     */
    private var taskNum = 0
    private var currentEditField: FormFieldViewModel? = null
    private val fieldIsNeedQueryBusinessInfoHandler: (FormFieldViewModel) -> Boolean = { _ -> false }

    enum class FormOperationType {
        LOOK_FORM, INSERT, UPDATE, SAVE_FORM, BATCH_UPDATE, DATA_MODIFY
    }

    private fun setFieldValueOfDetail(model: FormFieldViewModel) {
        val objectId = formValues.parseString("id")
        // Detail rows are only pulled for a record that already has an id, so a new record gets no
        // request.
        if (objectId.isEmpty()) return
        val detailModuleId = model.fieldModel.moduleId
        if (detailModuleId.isEmpty()) return

        val payload = mutableMapOf<String, Any?>(
            Pair("module_id", model.fieldModel.moduleId),
            Pair("moduleId", model.fieldModel.moduleId),
            Pair("isPaging", false),
            Pair("isExcludeEmp", true),
            Pair("main_module_id", moduleId),
            Pair("UPCRMTimeZone", true)
        )
        // If the field names a related field, the parent id goes under that key. Otherwise it goes
        // under "object_id".
        if (model.fieldModel.relatedFieldName.isEmpty()) {
            payload.put("object_id", objectId)
        } else {
            payload.put(model.fieldModel.relatedFieldName, objectId)
        }
        if (model.fieldModel.detailPullCondition.isNullOrEmpty().not()) {
            payload.put("searchCondition", model.fieldModel.detailPullCondition!!.toJSONArray().toStringList().toString())
        }

        taskNum++
        val dialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, model.fieldModel.moduleId) { _ ->
            taskNum--
            dialog.dismiss()
        }

    }

    private fun setCityListOfProvinceCityField(fieldViewModel: FormFieldViewModel, province: String) {
        var cityModel: FormFieldViewModel? = null
        // A field named "province" pairs with the field named "city". Otherwise a storeKind "2"
        // field pairs with the last storeKind "3" field in the same groupIndex.
        if (fieldViewModel.fieldModel.name == "province") {
            cityModel = getFieldViewModel("city")
        } else if (fieldViewModel.fieldModel.storeKind == "2" && fieldList.any { it.fieldModel.groupIndex == fieldViewModel.fieldModel.groupIndex && it.fieldModel.storeKind == "3" }) {
            cityModel = fieldList.filter { it.fieldModel.groupIndex == fieldViewModel.fieldModel.groupIndex && it.fieldModel.storeKind == "3" }.last()
        }
        // With no paired city field, the province change leaves every city list untouched.
        cityModel ?: return
        val cityList = ProvenceCityHelper.getCityList(province)
        cityModel.cityList = cityList
    }

    /**
     * Clears descendants depth-first. childFieldNames must not form a cycle, or this recursion
     * never ends.
     */
    private fun clearChildFields(model: FormFieldViewModel) {
        model.fieldModel.childFieldNames.forEach {
            val childModel = getFieldViewModel(it)
            if (childModel != null) {
                setFieldValue(childModel, null)
                if (childModel.fieldModel.childFieldNames.isNotEmpty()) {
                    clearChildFields(childModel)
                }
            }
        }
    }

    private fun updateDecodeValue(model: FormFieldViewModel, fieldValue: String) {
        // While inserting, field edits do not rebuild the decode value.
        if (formOperationType == FormOperationType.INSERT) {
            return
        }

        if (model.fieldModel.name == "decode" && model.fieldModel.isManualPrefixCode) {
            setDecodeMap(mapOf(Pair("billPrefixCode", fieldValue)))
        } else if (model.fieldModel.xtype == FieldModel.FieldType.SELECT_FIELD && model.fieldModel.indexDecode != 0) {
            val index = model.fieldModel.indexDecode
            val name = "billMultistageCode$index"
            var value = model.fieldModel.encodes.parseString(fieldValue)
            // Left-pads the code with zeros to multistageLength. For example, encode "7" with
            // length 3 becomes "007". A longer code is kept as is.
            while (value.length<model.fieldModel.multistageLength) {
                value = "0$value"
            }
            setDecodeMap(mapOf(Pair(name, value)))
        }
    }

    private fun setDecodeMap(decodeMap: Map<String, String>) {
        val decodeModel = getFieldViewModel("decode")
        if (decodeModel != null) {
            // Works on a copy and assigns it back. New keys overwrite old ones and untouched keys
            // survive.
            val decodeCells =decodeModel.decodeMap.toMutableMap()
            decodeMap.forEach { k,v->
                decodeCells[k]=v
            }
            decodeModel.decodeMap=decodeCells

            val prefix = decodeCells["billPrefixCode"] ?: ""
            var showValue = ""
            // The segments are joined in rule order, not key order. For example, prefix "AB",
            // codes "01" and "003", and serial "0005" give "AB010030005". A missing cell adds
            // nothing.
            decodeModel.fieldModel.rule.forEach {
                val index = it.parseInt("index")
                val middle = decodeCells["billMultistageCode$index"] ?: ""
                showValue += middle
            }
            val suffix = decodeCells["billSerialNum"] ?: ""
            showValue = "$prefix$showValue$suffix"
            setFieldValue(decodeModel, showValue)
        }
    }

    internal fun getFieldViewModel(name: String): FormFieldViewModel? {
        // Filled once from fieldList on the first lookup. It is not rebuilt if fieldList changes
        // while the map is non-empty. For duplicate names, the last field wins.
        if (fieldMap.isEmpty()) {
            fieldList.forEach { fieldMap[it.fieldModel.name] = it }
        }
        return fieldMap[name]
    }

    private fun fieldItemClickEvent(fieldViewModel: FormFieldViewModel?) {
        // Pending quick edits are closed before another field takes focus. This is skipped when
        // only viewing and for isDayin fields.
        if (formOperationType!=FormOperationType.LOOK_FORM && fieldViewModel?.isDayin!=true) {
            endFieldQuickEdit()
        }
        currentEditField = fieldViewModel

        // Masked fields open no editor, though they still become currentEditField.
        if (fieldViewModel?.maskFieldJSON!=null){
          return
        }


        // A null field falls to the text branch, which then does nothing because currentEditField
        // is null.
        when (currentEditField?.fieldModel?.xtype?:FieldModel.FieldType.TEXT_FIELD) {
            TEXT_FIELD, NUMBER_FIELD -> fieldEditOfTextField()
            SELECT_FIELD -> fieldEditOfSelectField()
            TOGGLE_FIELD -> fieldEditOfToggleField()
            MULTI_SELECT_FIELD -> fieldEditOfMultiSelectField()
            LOCATION_FIELD -> fieldEditOfLocationField()
            PROVINCE_CITY_FIELD -> fieldEditOfProvinceCityField()
            DETAIL_FIELD -> fieldEditOfDetailField()
            YEAR, YEARMONTH, DATE_FIELD -> fieldEditOfDateField()
            SIGN_FIELD -> fieldEditOfSignField()
            PHOTO_FIELD -> fieldEditOfFileField()
            SELECT_LIST_FIELD -> fieldEditOfSelectListField()
            SELECT_LIST_MULTI_FIELD -> fieldEditOfSelectListMultiField()
            SELECT_LIST_TEXT_FIELD -> fieldEditOfSelectListTextField()
            SELECT_LIST_MULTI_TEXT_FIELD -> fieldEditOfSelectListMultiTextField()
            SELECT_LIST_TREE_FIELD -> fieldEditOfSelectListTreeField()
            HTML_EDITOR_FIELD -> fieldEditOfHtmlEditorField()
            OCR_FIELD -> fieldEditOfOCRField()
            else -> Unit
        }
    }

    private fun fieldEditOfTextField() {
        currentEditField?.apply {
            // When inserting with a manual prefix, only the prefix part is edited, not the whole
            // decode text. Request code 2001 is shared by every FieldEditActivity launch.
            if (fieldModel.name == "decode" && fieldModel.isManualPrefixCode && formOperationType == FormOperationType.INSERT) {
                val decodeCells = decodeMap
                val prefixValue = decodeCells["billPrefixCode"]
                val title = LanguagesHelper.uiFormDecodePrefix(fieldModel.label)
                val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                intent.putExtra("FIELD_VALUE", prefixValue)
                intent.putExtra("ENTER_TITLE", title)
                startActivityForResult(intent, 2001)
            } else if (!readOnly && fieldModel.isBarcode) {
                val actionSheet = ActionSheetDialog2(this@FormActivity)
                actionSheet.addAction(LanguagesHelper.sheetScanObtain) {
                    val intent = Intent(this@FormActivity, CaptureActivity::class.java)
                    startActivityForResult(intent, 2010)
                }
                actionSheet.addAction(LanguagesHelper.sheetManuallyFillIn) {
                    val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                    intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                    intent.putExtra("FIELD_VALUE", value?.toString())
                    startActivityForResult(intent, 2001)
                }
                actionSheet.show()
            } else {
                // Logistics tracking needs both the courier number and the linked express company
                // value.
                if (readOnly && fieldModel.isCourierNumber && fieldModel.expressCompanyField.isNotEmpty() && value != null) {
                    val expressCompanyCode = getFieldViewModel(fieldModel.expressCompanyField)?.value
                    if (expressCompanyCode != null && value != null) {
                        val parameter = mutableMapOf<String, Any?>(Pair("courierNumber", value), Pair("expressCompanyCode", expressCompanyCode))
                        val intent = Intent(this@FormActivity, SeeLogisticsActivity::class.java)
                        intent.putExtra("ENTER_SEARCH_PARAMETERS", parameter.toJSONObject().toString())
                        startActivity(intent)
                    }
                } else if (!readOnly && fieldModel.isSpeechInput) {
                    speechInputView?.beginEditing(value?.toString()?:"")
                } else if (!readOnly && fieldModel.inputFormat == "baseQiXinApiField" && fieldIsNeedQueryBusinessInfoHandler(this)) {
                    val intent = Intent(this@FormActivity, BusinessInfoQueryActivity::class.java)
                    intent.putExtra("QUERY_KEYWORD", showString)
                    intent.putExtra("QUERY_LIST_URL", fieldModel.queryListUrl)
                    intent.putExtra("QUERY_DETAIL_URL", fieldModel.queryInfoUrl)
                    intent.putExtra("VER", fieldModel.ver)
                    startActivityForResult(intent, 2011)
                } else {
                    val recyclerView = listView
                    if (!readOnly && recyclerView != null) {
                        // Forward the click to the visible row that shows the same field
                        for (i in 0 until recyclerView.childCount) {
                            val view = recyclerView.getChildAt(i) as? FormFieldView
                            if (view!=null) {
                                var debug =view.model?.fieldModel?.label
                                if (debug!=null && debug.equals("整改情况反馈")) {
                                    System.out.print("gg")
                                }

                                // Rows are matched by label, so among fields sharing a label the
                                // first visible row receives the click.
                                if (view.model?.fieldModel?.label!=null && view.model?.fieldModel?.label.equals(fieldModel.label)) {
                                    view.clickEvent()
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun fieldEditOfSelectField() {
        currentEditField?.apply {
            if (readOnly) {
                return
            }
            if (fieldModel.isRealTimeLoad) {
                loadRealTimeSelectData(this)
            } else{
                val preValue:String
                val preTable:String

                // Options set by a linked field take precedence over the field's static options.
                var optionList = selectLinkageOptions?:fieldModel.options
                if (fieldModel.isCacheClient&&fieldModel.parentName.isNotEmpty()){
                    val parentField = getFieldViewModel(fieldModel.parentName)
                    // A cascading select needs its parent filled first. The parent's value and
                    // dictionary id key the child lookup.
                    if (parentField!=null&&(parentField.value==null || parentField.value.toString().isEmpty())){
                        Global.showMessage(LanguagesHelper.hintPleaseInputFieldFirst(parentField.fieldModel.label))
                        return
                    }
                    preValue =parentField!!.value.toString()
                    preTable = parentField.fieldModel.dataDictId
                }else{
                    preValue = ""
                    preTable = ""
                }
                // These options are fetched from the server on every open. If the request fails,
                // the dialog closes and no editor appears.
                if (fieldModel.notFirstLoad) {
                    val parameter = mutableMapOf<String, Any>()
                    parameter["parent"] = preTable
                    parameter["item"] = preValue
                    parameter["child"] =  fieldModel.dataDictId

                    val dialog = WaitDialog.showProgressDialog(this@FormActivity, "")
                    HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getDicData, parameter) { success, data ->
                        dialog.dismiss()
                        if (success && success && data.parseBoolean("success")) {
                            optionList = data.parseJSONArray("data").toJSONList().filter { it.parseString("text").isNotEmpty() && it.parseString("value").isNotEmpty() }
                            val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                            intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                            intent.putExtra("OPTION_LIST", optionList.toJSONArray().toString())
                            startActivityForResult(intent, 2001)
                        }
                    }
                } else {
                    // Cache-client and express-company fields rely on selectCacheLinkageOptions
                    // being set beforehand.
                    optionList = if (fieldModel.isCacheClient || fieldModel.isExpressCompany) selectCacheLinkageOptions!! else optionList
                    // Options missing either a text or a value are dropped before display.
                    optionList = optionList.filter { it.parseString("text").isNotEmpty() && it.parseString("value").isNotEmpty() }
                    // Up to 8 options fit in an action sheet. Longer lists open the full edit
                    // screen.
                    if (optionList.size <= 8) {
                        showActionSheetDialog(this, optionList)
                    } else {
                        val intent = Intent(this@FormActivity, FieldEditActivity::class.java)
                        intent.putExtra("FIELD_MODEL", fieldModel.fieldJson.toString())
                        intent.putExtra("OPTION_LIST", optionList.toJSONArray().toString())
                        startActivityForResult(intent, 2001)
                    }
                }
            }
        }
    }

}
