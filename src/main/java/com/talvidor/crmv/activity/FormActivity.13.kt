package com.talvidor.crmv.activity

import android.app.Activity
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.toDateOfYmdHmsFormat
import com.talvidor.crmv.extents.toStringOfServicePattern
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.FieldHelper
import com.talvidor.crmv.helper.FormulaHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType
import com.talvidor.crmv.service.EventBusService
import com.talvidor.crmv.viewModels.FormFieldViewModel
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONObject

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {
    enum class FormOperationType {
        LOOK_FORM,
        INSERT,
        UPDATE,
        SAVE_FORM,
        BATCH_UPDATE,
        DATA_MODIFY
    }

    var moduleId = ""

    private var enterDetailList: List<JSONObject>? = null

    private var fieldList: List<FormFieldViewModel> = listOf()
    private var enterSuperFormValues: JSONObject?=null
    private var detailFieldModel: FieldModel? = null

    private var moduleModel: ModuleModel? = null
    private var enterDetailEditRow: Int? = null

    private var formOperationType: FormOperationType = FormOperationType.LOOK_FORM

    // field is formula filed
    private fun fieldOfCalculateFormulaValue(fieldModel: FormFieldViewModel) {
        moduleModel?.let { moduleModel ->
            var realTimeFormValues = getRealTimeFormValues()
            val inDetailList = enterDetailList
            var inDetailMutableList: MutableList<JSONObject>? = inDetailList?.toMutableList()

            // In SAVE_FORM the row being edited is put into the list before calculating, so
            // formulas over the detail list see the current values. A non-null edit row must be a
            // valid index or the assignment throws.
            if (formOperationType == FormOperationType.SAVE_FORM) {
                var curModifyDetailList = inDetailMutableList ?: mutableListOf()
                if (enterDetailEditRow != null) {
                    curModifyDetailList[enterDetailEditRow!!] = realTimeFormValues
                } else {
                    curModifyDetailList.add(realTimeFormValues)
                }
                inDetailMutableList = curModifyDetailList
            }

            // number of formulas still waiting for their result
            var calculateFormulaCount = fieldModel.fieldModel.formula.size
            fieldModel.fieldModel.formula.forEach {
                FormulaHelper.formulaOfCalculateValue(
                    it,
                    formValues = realTimeFormValues,
                    moduleModel = moduleModel,
                    superFormValue = enterSuperFormValues,
                    detailList = inDetailMutableList,
                    detailName = this.detailFieldModel?.name,
                    setFormulaFieldValue = { formualFieldName, formualValue ->
                        if (formualFieldName == "extend31" || formualFieldName == "extend32") {
                            print(formualFieldName)
                            print(formualValue)
                        }
                        if (formualValue != "" && formualValue != "undefined" && fieldModel.previousFieldOfFormula != formualFieldName) {
                            // The target is told which formula field produced the result before
                            // its value is set.
                            getFieldViewModel(formualFieldName)?.shouldSetCalculateResult(fieldModel.fieldModel.name)
                            realTimeFormValues.putAny(formualFieldName, formualValue)

                            val fieldModel = getFieldViewModel(formualFieldName)

                            if (fieldModel != null) {
                                var formulaValue = ""
                                if (fieldModel.fieldModel.xtype == FieldModel.FieldType.DATE_FIELD) {

                                    // A numeric result for a date field is taken as epoch
                                    // milliseconds, since SimpleDateFormat.format accepts a
                                    // Number. For example, 0 formats in the device time zone, is
                                    // parsed back and then rewritten in the service pattern. If
                                    // that conversion fails, an empty value is set. Non-numeric
                                    // results pass through unchanged.
                                    val doubleValue = formualValue.toDoubleOrNull()
                                    if (doubleValue != null) {
                                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                        val formDate = sdf.format(doubleValue)
                                        val formDate2 = formDate.toDateOfYmdHmsFormat()
                                        formDate2?.let {
                                            val formDate3 = formDate2.toStringOfServicePattern()
                                            formulaValue = formDate3 ?: ""
                                        }
                                        setFieldValue(formualFieldName, formulaValue)
                                    } else {
                                        setFieldValue(formualFieldName, formualValue)
                                    }
                                } else {
                                    setFieldValue(formualFieldName, formualValue)
                                }
                            }
                            // In SAVE_FORM every accepted result pushes the whole edited row to
                            // the parent form at once.
                            if (formOperationType == FormOperationType.SAVE_FORM) {
                                realTimeFormValues.putAny(formualFieldName, formualValue)
                                fieldOfCalculateDetailUpdateFieldValue(realTimeFormValues)
                            }
                        }
                    },
                    callback = {
                        calculateFormulaCount--
                        if (calculateFormulaCount <= 0) {
                            fieldModel.formulaLock = false
                        }
                    }
                )
            }
            fieldModel.formulaLock = false
        }
    }

    // sends the edited detail row back to the detail field of the parent form
    private fun fieldOfCalculateDetailUpdateFieldValue(curFormValues: JSONObject) {
        // A copy is edited so enterDetailList itself is left unchanged. A null edit row appends
        // the values as a new row.
        val curModifyDetailList = enterDetailList?.toMutableList() ?: mutableListOf()
        val editRow = enterDetailEditRow
        if (editRow != null) {
            curModifyDetailList[editRow] = curFormValues
        } else {
            curModifyDetailList.add(curFormValues)
        }
        val detailName = detailFieldModel?.name
        if (detailName != null) {
            val detailArray = curModifyDetailList.toJSONArray()
            val message = EventBusMessage(
                EventBusMessageType.UPDATE_FIELD_VALUE,
                "{\"fieldName\":\"$detailName\",\"fieldValue\":$detailArray}".toJSONObject()
            )
            EventBusService.post(message)
        }
    }

    // field is formulaListField filed, 计算子表某字段，该字段含合计公式，或者子表的统计
    private fun fieldOfCalculateDetailFormulaValue(detailfieldModel: FormFieldViewModel) {
        moduleModel?.let { moduleModel ->
            val detailOldValue = detailfieldModel.value

            val detailListOld =
                (detailOldValue as? JSONArray)?.toJSONList() ?: listOf<JSONObject>()


            // With no rows no callbacks would ever arrive, so summary formulas run once over the
            // empty list, the lock is released here and the method returns.
            if (detailListOld.isEmpty()) {
                detailfieldModel.fieldModel.formulaList.forEach {
                    FormulaHelper.formulaOfSummaryValue(
                        it,
                        detailList = detailListOld,
                        setFormulaFieldValue = { fieldName, formualValue ->
                            if (formualValue != "undefined") {
                                setFieldValue(fieldName, formualValue)
                            }
                        })
                }
                detailfieldModel.formulaLock = false
                return
            }
            // number of formula results still pending for all detail rows
            var calculateFormulaCount = detailfieldModel.fieldModel.formulaList.size * detailListOld.size

            detailfieldModel.fieldModel.formulaList.forEach { formulaField ->
                detailListOld.forEach { detail ->
                    FormulaHelper.formulaOfCalculateValue(
                        formulaField,
                        detail,
                        moduleModel = moduleModel,
                        superFormValue = getRealTimeFormValues(),
                        detailList = detailListOld,
                        detailName = detailfieldModel.fieldModel.name,
                        setFormulaFieldValue = { fieldName, formualValue ->
                            if (formualValue != "undefined") {
                                // Results are written into the row objects in place. The same list
                                // is written back to the field after the last callback.
                                detail.putAny(fieldName, formualValue)
                            }
                        },
                        callback = {
                            calculateFormulaCount--
                            if (calculateFormulaCount <= 0) {
                                setFieldValue(detailfieldModel, detailListOld.toJSONArray())
                                detailfieldModel.formulaLock = false
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * For each detail field listed in partakeDetailFormulaSet, recalculates its rows from the
     * current form values. A detail field that is missing, not a JSON array, or empty is skipped.
     */
    private fun fieldOfCalculateFormulaUpdateDetailValue(fieldModel: FormFieldViewModel) {
        fieldModel.partakeDetailFormulaSet.forEach { childFieldName ->
            val childFieldModel = getFieldViewModel(childFieldName) ?: return@forEach
            val detailOldValue = childFieldModel.value as? JSONArray ?: return@forEach
            val detailListOld = detailOldValue.toJSONList()
            if (detailListOld == null || detailListOld.isEmpty()) {
                return@forEach
            }
            val realTimeFormValues = getRealTimeFormValues()
            FieldHelper.pullDetailOfFormuleCalculate(
                this,
                detailListOld,
                realTimeFormValues,
                childFieldModel.fieldModel
            ) { it1 ->
                setFieldValue(childFieldModel, it1.toJSONArray())
            }
        }
    }

    /**
     * docBelong names the region fields and the owner and assist fields. A missing region field
     * sends an empty string.
     */
    private fun fieldFindOwner(model: FormFieldViewModel) {
        val docBelong = model.fieldModel.docBelong.toJSONObject()
        val provinceFieldModel = getFieldViewModel(docBelong.parseString("provinceField"))
        val province = provinceFieldModel?.value ?: ""
        val cityFieldModel = getFieldViewModel(docBelong.parseString("cityField"))
        val city = cityFieldModel?.value ?: ""
        val countyFieldModel = getFieldViewModel(docBelong.parseString("countyField"))
        val county = countyFieldModel?.value ?: ""
        val streetFieldModel = getFieldViewModel(docBelong.parseString("streetField"))
        val street = streetFieldModel?.value ?: ""

        val ownerFieldName = docBelong.parseString("ownerField")
        val assistFieldName = docBelong.parseString("assistField")

        val url = UrlHelper.findOwner
        val params = mutableMapOf<String, Any>()
        params["moduleId"] = this.moduleModel?.moduleId ?: ""
        params["province"] = province
        params["city"] = city
        params["county"] = county
        params["street"] = street
        // Owner and assist are filled only on a successful response, each by its own employee
        // request, and only if their field exists.
        HttpRequestHelper.requestOfBgThreadPost(url, params) { requestSuccess, responseData ->
            if (requestSuccess) {
                if (responseData.parseBoolean("success")) {
                    val owner = responseData.parseJSONObject("data").parseString("owner")
                    val ownerModel = getFieldViewModel(ownerFieldName)
                    if (ownerModel != null) {
                        loadEmployee(owner, ownerModel)
                    }
                    val assist = responseData.parseJSONObject("data").parseString("assist")
                    val assistModel = getFieldViewModel(assistFieldName)
                    if (assistModel != null) {
                        loadEmployee(assist, assistModel)
                    }
                }
            }
        }
    }

    private fun loadEmployee(id: String, fieldModel: FormFieldViewModel) {
        val url = "${UrlHelper.serviceAddress}employee/list"
        val param = mutableMapOf<String, Any>()
        param["id"] = id
        HttpRequestHelper.requestOfBgThreadPost(url, param) { requestSuccess, responseData ->
            if (requestSuccess && responseData.parseBoolean("success")) {
                // On failure the field keeps its previous value.
                fieldModel.value = responseData.parseJSONObject("data")
            }
        }
    }

    // 字段联动，动态还原之前操作过的字段
    private fun fieldSelectLinkage1(fieldModel: FormFieldViewModel) {
        // Each filter of a linkage field matches when the field's value text equals the filter
        // value. Matching filters apply their mode: 1 hides, 2 makes read-only, 3 marks unique.
        // Non-matching filters collect distinct field and mode pairs to undo afterwards.
        val fieldListTemp = fieldList
        val linkageFieldList = mutableListOf<List<Any>>()
        val unLinkageFieldList = mutableListOf<List<Any>>()
        fieldListTemp.filter { it.fieldModel.linkage }.forEach { fieldViewModel ->
            fieldViewModel.fieldModel.fieldFilters.forEach { formFilter ->
                val linkageFieldModel = getFieldViewModel(formFilter.parseString("linkageField"))
                if (linkageFieldModel != null) {
                    if(linkageFieldModel.fieldModel.label=="下次跟进时间"){
                        print("gg")
                    }
                    var fiedValue = "${fieldViewModel.value}"
                    // A null value renders as "null", so it is treated as empty.
                    if (fiedValue == "null") {
                        fiedValue = ""
                    }

                    if (fiedValue != formFilter.parseString("value")) {
                        // A filter value of -1 also matches an empty field.
                        if (formFilter.parseInt("value") == -1 && fiedValue == "") {

                        } else {
                            // 不符合条件
                            if (unLinkageFieldList.none { uf ->
                                    (uf[0] as FormFieldViewModel).fieldModel.name == linkageFieldModel.fieldModel.name && uf[1] as Int == formFilter.parseInt("mode")
                                }) {
                                unLinkageFieldList.add(listOf(linkageFieldModel, formFilter.parseInt("mode")))
                            }

                            return@forEach
                        }
                    }
                    val mode = formFilter.parseInt("mode")

                    when(mode) {
                        1 -> {
                            // Fields of the hidden type are never flagged, so the undo never
                            // touches them.
                            if (linkageFieldModel.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD) {
                                    linkageFieldModel.hiddenOfLinkage = true
                            }
                        }
                        2 -> {
                            // Only fields not already read-only are flagged, so the undo lifts
                            // only read-only state that linkage set.
                            if (!linkageFieldModel.readOnly) {
                                linkageFieldModel.readOnlyOfLinkage = true
                                linkageFieldModel.readOnly = true
                            }
                        }
                        3 -> {
                            linkageFieldModel.uniqueOfLinkage = true
                        }
                    }

                    // The pair is recorded by field name and mode for the undo check below.
                    linkageFieldList.add(listOf(formFilter.parseString("linkageField"), mode))
                }
            }
        }

        unLinkageFieldList.forEach { unLinkFieldModel->
            val fieldModel = unLinkFieldModel[0] as FormFieldViewModel
            if(fieldModel.fieldModel.label=="商机明细"){
                print("4545")
            }
            val mode = unLinkFieldModel[1] as Int
            // A pair is restored only if no matching filter applied the same mode to the same
            // field in this pass, so a match always wins over a non-match.
            if (linkageFieldList.none { it[0] == fieldModel.fieldModel.name && it[1] == mode }) {

                when (mode) {
                    1 -> {
                        if (fieldModel.hiddenOfLinkage && fieldModel.fieldModel.xtype != FieldModel.FieldType.HIDDEN_FIELD) {
                            fieldModel.hiddenOfLinkage = false
                        }
                    }
                    2 -> {
                        // In LOOK_FORM read-only is never lifted.
                        if (fieldModel.readOnlyOfLinkage && formOperationType != FormOperationType.LOOK_FORM) {
                            fieldModel.readOnly = false
                            fieldModel.readOnlyOfLinkage = false
                        }
                    }
                    3 -> {
                        fieldModel.uniqueOfLinkage = false
                    }
                }
            }
        }
    }

}
