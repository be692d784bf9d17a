package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.extents.dateDayStr
import com.talvidor.crmv.extents.dateMonthStr
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.clone
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseLong
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAnyOfCrude
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.CacheDataDictHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject
import java.util.Date

class FormActivity : Activity(), PrintUtil.PrinterBinderListener {

    var currentEditField: FormFieldViewModel? = null

    private var detailFieldModel: FieldModel? = null

    var viewModel: ViewModel? = null

    var moduleId: String = ""

    var formOperationType: FormOperationType = FormOperationType.LOOK_FORM

    var formValues: JSONObject = JSONObject()

    private var fieldList: List<FormFieldViewModel> = listOf()

    private var isNeedTempSaveFormValues: Boolean? = null

    private var enterOperationId: String = ""

    /**
     * A field qualifies when it is required, read-only, or already has a non-empty value in
     * formValues.
     */
    private val fieldIsNeedQueryBusinessInfoHandler: (field: FormFieldViewModel) -> Boolean = { field ->
        field.fieldModel.required || field.readOnly
            || formValues[field.fieldModel.name]?.toString().isNullOrEmpty().not()
    }

    private fun initDataDict() {
        for (field in fieldList) {
            val fieldModel = field.fieldModel
            when (fieldModel.xtype) {
                FieldModel.FieldType.SELECT_FIELD -> {
                    // notFirstLoad skips all of this field's setup, including linkages, cached
                    // options and filters.
                    if (fieldModel.notFirstLoad) continue

                    val linkageArray = fieldModel.dictLinkageRange.toJSONArray().toJSONList()
                    for (linkage in linkageArray) {
                        val targetField = getFieldViewModel(
                            linkage.parseString("linkageFieldName")
                        ) ?: continue
                        // The linkage entry is tagged with this select field's name before it is
                        // handed to the linked field.
                        linkage.putAnyOfCrude("targetFieldName", fieldModel.name)
                        targetField.addSelectRangeLinkage(linkage)
                    }

                    // Both option sources may apply to one field. Each shows its own progress
                    // dialog.
                    if (fieldModel.isCacheClient) {
                        WaitDialog.showProgressDialog(this, "").apply {
                            CacheDataDictHelper.getCacheDataDict(fieldModel.dataDictId) {
                                // The dialog is dismissed before the null check, so it also closes
                                // when no dictionary is returned.
                                this.dismiss()
                                it ?: return@getCacheDataDict
                                field.setSelectCacheLinkageOptions(it.optionList)
                                // The existing value is set again once the options arrive.
                                setFieldValue(field, field.value)
                            }
                        }
                    }
                    if (fieldModel.isExpressCompany) {
                        WaitDialog.showProgressDialog(this, "").apply {
                            CacheDataDictHelper.getExpressCompanyOptions {
                                this.dismiss()
                                field.setSelectCacheLinkageOptions(it)
                                setFieldValue(field, field.value)
                            }
                        }
                    }

                    if (fieldModel.isRealTimeLoad && fieldModel.loadParam.isNotEmpty()) {
                        val linkageRelationshipFields = fieldModel.loadParam
                            .split(";")
                            .mapNotNull { param -> param.split(":").let { if (it.size != 2) null else it[1].split(".").first() } }

                        if (linkageRelationshipFields.isNotEmpty()) {
                            fieldList.forEach {
                                // Field names are compared by their first segment, so "b.name"
                                // matches "b". Every matching field gets this select field added
                                // to its clear list.
                                if (linkageRelationshipFields.contains(it.fieldModel.name.split(".").first())) {
                                    it.linkageClearFields.add(fieldModel.name)
                                }
                            }
                        }
                    }

                    fieldModel.fieldFilters.forEach { filter ->
                        val regex = filter.parseString("filterRegex")
                        val linkageField = filter.parseString("linkageField")
                        val field = filter.parseString("field")
                        val value = filter.parseString("value")

                        // A filter lacking any of its four keys is ignored.
                        if (regex.isEmpty() || linkageField.isEmpty() || field.isEmpty() || value.isEmpty()) return@forEach
                        getFieldViewModel(linkageField)?.linkageRegexList?.add(filter)
                    }
                }
                else -> {}
            }
        }
    }

    private fun initFieldLogicRule() {
        for (field in fieldList) {
            val fieldModel = field.fieldModel

            if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD && fieldModel.formulaList.isNotEmpty()) {
                fieldModel.formulaList.forEach { formula ->
                    val params = formula.parseString("formulaParams").split(",")
                    if (params.isEmpty()) return@forEach
                    params.forEach { param ->
                        if (param.startsWith("$").not()) return@forEach
                        // Every "$" is removed, so "$price" names the field "price". Parameters
                        // without a leading "$" are skipped above.
                        val targetField = getFieldViewModel(param.replace("$", ""))
                        targetField?.partakeDetailFormulaSet?.add(fieldModel.name)
                    }
                }
            }

            if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD && fieldModel.customPrice != null) {
                val customPrice = fieldModel.customPrice!!.toJSONObject()
                customPrice.putAnyOfCrude("detailField", fieldModel.name)

                val customerField = customPrice.parseString("customerField")
                // The customer field's view is looked up by "<customerField>.name", e.g.
                // "customer" gives "customer.name".
                getFieldViewModel("$customerField.name")?.setCustomPriceData(customPrice)

                if (fieldModel.isCustomerAddress) {
                    getFieldViewModel("customerAddress.name")?.setCustomPriceData(customPrice)
                }
            }

            if (fieldModel.xtype == FieldModel.FieldType.DETAIL_FIELD && fieldModel.salesOrgPrice != null) {
                // detailField is written into the cloned copy.
                val salesOrgPrice = fieldModel.salesOrgPrice!!.toJSONObject().clone()
                salesOrgPrice.putAnyOfCrude("detailField", fieldModel.name)

                val salesOrgField = salesOrgPrice.parseString("salesOrgField")
                containsCorrespondField(salesOrgField, true)?.setSalesOrgPriceData(salesOrgPrice)
            }

            if (fieldModel.bitianCondition.isNotEmpty()) {
                fieldModel.bitianCondition.toJSONArray().toJSONList().forEach { cond ->
                    cond.parseJSONArray("condition").toJSONList().forEach {
                        val targetField = getFieldViewModel(it.parseString("fieldName")) ?: return@forEach
                        // The check keeps each dependent field listed only once, even if several
                        // conditions name it.
                        if (targetField.requiredConditionLinkFieldList.contains(fieldModel.name).not()) {
                            targetField.requiredConditionLinkFieldList.add(fieldModel.name)
                        }
                    }
                }
            }

            if (fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_FIELD
                || fieldModel.xtype == FieldModel.FieldType.SELECT_LIST_MULTI_FIELD
            ) {
                if (fieldModel.pullDetail.isNotEmpty()) {
                    fieldModel.pullDetail.toJSONArray().toJSONList().forEach { pullDetail ->
                        val searchCondition = pullDetail.parseString("searchCondition").toJSONArray().toJSONList()
                        // A pull-detail entry without search conditions registers nothing.
                        if (searchCondition.isEmpty()) {
                            return@forEach
                        }
                        searchCondition.forEach {
                            getFieldViewModel(it.parseString("fieldName"))?.linkagePullDetailSet?.add(fieldModel.name)
                        }
                    }
                }
            }
        }

        if (detailFieldModel?.customPrice != null) {
            val customPrice = detailFieldModel?.customPrice?.toJSONObject()
            val productField = customPrice?.parseString("productField") ?: ""
            getFieldViewModel("$productField.name")?.setCustomPriceData(customPrice)
            getFieldViewModel("num")?.setCustomPriceData(customPrice)

            // The delivery time field joins the custom price linkage only for the account with
            // userId "DEMO".
            if (LoginHelper.getAccountModel().userId == "DEMO") {
                getFieldViewModel("deliveryTime")?.setCustomPriceData(customPrice)
            }
        }

        if (detailFieldModel?.salesOrgPrice != null) {
            val salesOrgPrice = detailFieldModel?.salesOrgPrice?.toJSONObject()
            val productField = salesOrgPrice?.parseString("productField") ?: ""
            containsCorrespondField(productField, true)?.setCustomPriceData(salesOrgPrice)
        }
    }

    private fun initDecode() {
        // Codes are built only when inserting. A form without a "decode" field does nothing.
        if (formOperationType != FormOperationType.INSERT) return
        getFieldViewModel("decode")?.let { decode ->
            // 初始化编码辅助字段的值
            val decodeMap = mutableMapOf<String, String>()

            // 将选项转编码的字段的值转成编码并赋值给编码辅助字段
            fieldList.forEach {
                val fieldModel = it.fieldModel
                val fieldValue = it.value

                // An indexDecode of 0 means the field takes no part in the code. Only select
                // fields that already hold a value are converted.
                if (fieldModel.indexDecode == 0 || fieldModel.xtype != FieldModel.FieldType.SELECT_FIELD || fieldValue == null) return@forEach
                val key = "billMultistageCode${fieldModel.indexDecode}"
                val code = fieldModel.encodes.parseString(fieldValue.toString()).let { encode ->
                    var newEncode = encode
                    // Zeros are added on the left only: "7" with multistageLength 3 becomes "007".
                    // A code longer than the limit is kept whole, not cut.
                    while (newEncode.length < fieldModel.multistageLength) {
                        newEncode = "0$newEncode"
                    }
                    newEncode
                }
                decodeMap[key] = code
            }

            decode.fieldModel.rule.forEach {
                val index = it.parseInt("index")
                val type = it.parseInt("code")
                val length = it.parseInt("length")

                // Only codes -3, -2 and -1 are filled here. Any other rule type adds nothing to
                // decodeMap.
                when (type) {
                    -3 -> {
                        // 部门编码
                        val key = "billMultistageCode$index"
                        val code = LoginHelper.getAccountModel().deptEncode.let { deptEncode ->
                            var newDeptEncode = deptEncode
                            while (newDeptEncode.length < length) {
                                newDeptEncode = "0$newDeptEncode"
                            }
                            newDeptEncode
                        }
                        decodeMap[key] = code
                    }
                    -2 -> {
                        // 员工编码
                        val key = "billMultistageCode$index"
                        val code = LoginHelper.getAccountModel().employeeEncode.let { employeeEncode ->
                            var newEmployeeEncode = employeeEncode
                            while (newEmployeeEncode.length < length) {
                                newEmployeeEncode = "0$newEmployeeEncode"
                            }
                            newEmployeeEncode
                        }
                        decodeMap[key] = code
                    }
                    -1 -> {
                        // 当前年份
                        val currentDate = Date()
                        val key = "billMultistageCode$index"
                        val codingType = it.parseInt("codingType")
                        val yearLength = it.parseInt("yearLength")

                        var value = dateYear(currentDate).toString()
                        if(yearLength == 1){
                            // With yearLength 1 only the year modulo 100 is kept, so a year ending
                            // in 07 gives "7". The zero comes back only through the padding loop
                            // below.
                            value = (dateYear(currentDate) % 100).toString()
                        }
                        // codingType 2 appends the month and 3 appends month and day. Any other
                        // value leaves the year alone.
                        if (codingType == 2) {
                            value += dateMonthStr(currentDate)
                        }
                        if (codingType == 3) {
                            value += (dateMonthStr(currentDate) + dateDayStr(currentDate))
                        }
                        while (value.length < length) {
                            value = "0$value"
                        }
                        decodeMap[key] = value
                    }
                }
            }

            // The map must be set before autoCreateDecode so the automatic concatenation can read
            // these parts.
            setDecodeMap(decodeMap)

            // 如果编码方式不是手动编码，则自动拼接编码
            if (decode.fieldModel.isManualCode.not()) {
                autoCreateDecode(decode)
            }
        }
    }

    private fun initStatisticsValueCond() {
        viewModel?.statisticsValueCond ?: return
        // Returns when there is no statistics condition or it is empty.
        if (viewModel!!.statisticsValueCond!!.isEmpty()) return

        viewModel!!.statisticsValueCond!!.toJSONArray().toJSONList().forEach { statistics ->
            statistics.parseString("conditions").toJSONArray().toJSONList().forEach {
                val type = it.parseString("type")
                val field = it.parseString("paramField")
                // Only type "2" conditions with a parameter field mark a field as related.
                if (type == "2" && field.isNotEmpty()) {
                    getFieldViewModel(field)?.apply {
                        relationStatisticsValueCond = true
                    }
                }
            }
        }

        viewStatisticsValueCond()
    }

    private fun initTempSaveFormValues() {
        // Without a network, or outside INSERT, isNeedTempSaveFormValues stays null and no draft
        // is restored.
        if (HttpRequestHelper.checkConnectOfNetwork().not()) return
        if (formOperationType != FormOperationType.INSERT) return
        this.isNeedTempSaveFormValues = true

        // The draft key joins the module and the entry operation, so moduleId "customer" and
        // operation "scan" read and write "customer_scan". A draft saved under one entry path is
        // never offered on another.
        val key = "${moduleId}_$enterOperationId"

        val tempSaveFormValues = SharedPreferencesHelper.getTempSaveFormValues(this, key)

        tempSaveFormValues?.let { formJSON ->
            val tempSaveTime = formJSON.parseLong("tempSaveTime")
            val value = Date().time - tempSaveTime
            // 15分钟内暂存的数据直接恢复，否则询问是否恢复
            if(value > 0 && value <= 15 * 60 * 1000){
                formJSON.addAll(formValues.clone())
                setFormValuesOfTempSave(formJSON, true)
            } else {
                val dialog = AlertDialog(this)
                    .builder()
                    .setTitle(LanguagesHelper.remindAlert)
                    .setMsg(LanguagesHelper.remindFormInsertEditingWhenRestoreSceneMessage)
                dialog.setPositiveButton(LanguagesHelper.otherTrue) {
                    setFormValuesOfTempSave(formJSON, false)
                }
                dialog.setNegativeButton(LanguagesHelper.otherFalse) { }
                dialog.show()
            }

            // This runs as soon as the dialog is shown, not after the user answers, and only when
            // a draft was found.
            tempSaveFormValuesToLocal(true)
        }
    }

    /**
     * The automatic query runs only for an insert in the customer module entered through
     * "customer_precise_scan_card".
     */
    private fun initPreciseScanCardOfAutoBusinessInfoQuery() {
        if (formOperationType != FormOperationType.INSERT
            || enterOperationId != "customer_precise_scan_card"
            || moduleId != "customer"
        ) return

        // The first field with the "baseQiXinApiField" input format that passes the handler is
        // used. If there is none, nothing happens.
        val field = fieldList.find {
            it.fieldModel.inputFormat == "baseQiXinApiField"
                && fieldIsNeedQueryBusinessInfoHandler(it)
        } ?: return
        // The shown text is the search keyword, so an empty field starts no query.
        if (field.showString.isEmpty()) return

        currentEditField = field
        Intent(this, BusinessInfoQueryActivity::class.java).apply {
            putExtra("QUERY_KEYWORD", field.showString)
            putExtra("QUERY_LIST_URL", field.fieldModel.queryListUrl)
            putExtra("QUERY_DETAIL_URL", field.fieldModel.queryInfoUrl)
            putExtra("VER", field.fieldModel.ver)
            putExtra("IS_AUTO_REFRESH", true)
            // The query screen starts with auto refresh on and is tied to request code 2011.
            startActivityForResult(this, 2011)
        }
    }

    enum class FormOperationType {
        LOOK_FORM, // 查看详情
        INSERT, // 新增
        UPDATE, // 修改
        SAVE_FORM,  // 另存为
        BATCH_UPDATE,   // 批量修改
        DATA_MODIFY,    // 数据修改
    }
}
