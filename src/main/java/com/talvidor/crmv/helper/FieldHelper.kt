package com.talvidor.crmv.helper

import android.content.Context
import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.dataModels.parseInitConditions
import com.talvidor.crmv.extents.*
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Field rules of the form: option texts, masks, local checks (required, length, regex, number
 * range, date range, detail uniqueness) and the server checks base/uniqueVerify,
 * base/associatedWeiyi and base/validateDetailRecord. A failed check shows its message.
 */
object FieldHelper {

    /** Parameters and initial values parsed from a "key:$field;…" setting. */
    class ParamName(val parameters: Map<String, Any?>?, val initValues: JSONObject?)

    // ---------- texts ----------

    /** The text of option value: the field's "options", else its cached dictionary. */
    fun getOptionOfText(field: JSONObject, value: String): String =
            getOptionOfText(field.parseOptJSONArray("options")?.toJSONList()
                    ?: CacheDataDictHelper.getCacheDataDict(field.parseString("dataDictId"))?.optionList ?: emptyList(), value)

    fun getOptionOfText(options: List<JSONObject>, value: String): String =
            options.firstOrNull { it.parseString("value") == value }?.parseString("text") ?: ""

    /** The texts of a multi-select value "a,b" (its "items" {inputValue, boxLabel}, else options), joined by ",". */
    fun getItemOfText(field: JSONObject, value: String): String {
        val items = field.parseOptJSONArray("items")?.toJSONList()?.map { JSONObject().put("value", it.parseString("inputValue")).put("text", it.parseString("boxLabel")) }
        return value.split(",").filter { it.isNotEmpty() }.map { (if (items != null) getOptionOfText(items, it) else getOptionOfText(field, it)).ifEmpty { it } }.joinToString(",")
    }

    /** Hides the middle: "13812345678" gives "138****5678"; short texts keep their first character. */
    fun getShieldText(text: String): String = when {
        text.length >= 7 -> text.substring(0, 3) + "****" + text.substring(text.length - 4)
        text.length > 1 -> text.substring(0, 1) + "*".repeat(text.length - 1)
        else -> text
    }

    /** "maskField_{maskValue, originalValue}" as its JSON object; null for other texts. */
    fun parseMaskField(text: String): JSONObject? =
            if (text.startsWith("maskField_")) try { JSONObject(text.removePrefix("maskField_")) } catch (e: Exception) { null } else null

    /**
     * A date format in the server's style ("Y-m-d H:i") as a Java pattern ("yyyy-MM-dd HH:mm").
     * A field with no format shows "yyyy-MM-dd" as the list rows do, or "yyyy-MM-dd HH:mm" when
     * its date carries a time of day.
     */
    fun getLocalDateFormat(format: String, date: java.util.Date? = null): String {
        if (format.isEmpty()) return if (date != null && date.toString("HH:mm:ss") != "00:00:00") "yyyy-MM-dd HH:mm" else "yyyy-MM-dd"
        if (format.contains("yyyy") || format.contains("MM")) return format
        val map = mapOf('Y' to "yyyy", 'y' to "yy", 'm' to "MM", 'n' to "M", 'd' to "dd", 'j' to "d", 'H' to "HH", 'G' to "H", 'i' to "mm", 's' to "ss")
        return format.map { map[it] ?: it.toString() }.joinToString("")
    }

    // ---------- local checks ----------

    /** The linkage regex rules whose condition {formula, formulaParams} holds for values (rules without one always apply). */
    fun filterLinkageRegexList(list: List<JSONObject>, values: JSONObject): List<JSONObject> =
            list.filter { it.parseString("formula").isEmpty() || FormulaHelper.formulaOfCalculateValueJudgeCondition(it, values) == "true" }

    /**
     * Required, length, phone, regex (the field's and the linkage rules' {regex, regexText}),
     * number range and non-zero checks of one value.
     */
    fun validateFieldValueOfBase(fieldModel: FieldModel, value: Any?, linkageRegexList: List<JSONObject>): Boolean {
        val label = fieldModel.label ?: ""
        val text = when (value) { null -> ""; is JSONArray -> if (value.length() == 0) "" else value.toString(); is JSONObject -> value.parseString("id").ifEmpty { if (value.length() == 0) "" else value.toString() }; else -> value.toString() }
        if (text.isEmpty()) {
            if (fieldModel.required) return fail(LanguagesHelper.hintFieldIsRequired(label))
            return true
        }
        if (fieldModel.xtype == FieldModel.FieldType.TEXT_FIELD) {
            if (fieldModel.maxLength > 0 && text.length > fieldModel.maxLength) return fail("${label}最多${fieldModel.maxLength}个字符")
            if (fieldModel.minLength > 0 && text.length < fieldModel.minLength) return fail("${label}最少${fieldModel.minLength}个字符")
            if (fieldModel.isPhone && !PatternMatchHelper.matchPhoneNumber(text)) return fail("${label}格式不正确")
            if (fieldModel.isFixedPhone && !PatternMatchHelper.matchTelephone(text)) return fail("${label}格式不正确")
        }
        val rules = linkageRegexList.map { it.parseString("regex") to it.parseString("regexText") }.toMutableList()
        if (!fieldModel.regex.isNullOrEmpty()) rules.add(0, fieldModel.regex!! to (fieldModel.regexText ?: ""))
        rules.filter { it.first.isNotEmpty() }.forEach { (regex, regexText) ->
            if (!PatternMatchHelper.matchRegex(regex, text)) return fail(regexText.ifEmpty { "${label}格式不正确" })
        }
        if (fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD) {
            val number = text.replace(",", "").toDoubleOrNull() ?: return fail("${label}必须是数字")
            fieldModel.maxValue?.let { if (number > it) return fail("${label}不能大于$it") }
            fieldModel.minValue?.let { if (number < it) return fail("${label}不能小于$it") }
            if (fieldModel.isNotZero && number == 0.0) return fail("${label}不能为0")
        }
        return true
    }

    /**
     * The field's required condition "bitianCondition" ({formula, formulaParams}) against values.
     * With isOnlyJudge it only tells whether the field is required; else false when the field is
     * required by it and value is empty.
     */
    fun validateFieldValueOfRequiredCondition(fieldModel: FieldModel, value: Any?, values: JSONObject, isOnlyJudge: Boolean): Boolean {
        val condition = fieldModel.bitianCondition ?: ""
        val required = condition.isNotEmpty() && FormulaHelper.formulaOfCalculateValueJudgeCondition(condition.toJSONObject(), values) == "true"
        if (isOnlyJudge) return required
        if (required && (value == null || value.toString().isEmpty())) return fail(LanguagesHelper.hintFieldIsRequired(fieldModel.label ?: ""))
        return true
    }

    /**
     * The date against the field's "range" [{fieldName, operator (gt|ge|lt|le), text}]: each rule
     * compares this date with the date of fieldName in values; a broken rule shows its text.
     */
    fun validateFieldValueOfDateRange(fieldModel: FieldModel, value: Any, values: JSONObject): Boolean {
        val date = value.toString().toDateOfServiceFormat() ?: return true
        fieldModel.range?.forEach { rule ->
            val other = values.parseString(rule.parseString("fieldName")).toDateOfServiceFormat() ?: return@forEach
            val c = date.compareTo(other)
            val ok = when (rule.parseString("operator")) { "gt" -> c > 0; "ge" -> c >= 0; "lt" -> c < 0; "le" -> c <= 0; else -> true }
            if (!ok) return fail(rule.parseString("text").ifEmpty { "${fieldModel.label}日期不在范围内" })
        }
        return true
    }

    /** No two detail rows may share the values of the detail field's uniqueField ("a,b"). */
    fun validateDetailFieldValueOfUnique(model: FormFieldViewModel): Boolean {
        val fields = (model.fieldModel.uniqueField ?: "").split(",").filter { it.isNotEmpty() }
        val rows = (model.value as? JSONArray)?.toJSONList() ?: return true
        val keys = rows.map { row -> fields.joinToString("|") { row.parseOptJSONObject(it)?.parseString("id") ?: row.parseString(it) } }
        if (keys.size == keys.toSet().size) return true
        return fail(model.fieldModel.checkUniqueMes ?: "${model.fieldModel.label}存在重复的明细")
    }

    /** Sorts detail rows by "field:asc|desc" (numbers as numbers). */
    fun sortDetailsData(list: MutableList<JSONObject>, sortSet: String): List<JSONObject> {
        val parts = sortSet.split(":", ",").map { it.trim() }
        val field = parts.getOrNull(0) ?: return list
        if (field.isEmpty()) return list
        val comparator = compareBy<JSONObject>({ it.parseString(field).toDoubleOrNull() }, { it.parseString(field) })
        return if (parts.getOrNull(1)?.lowercase() == "desc") list.sortedWith(comparator.reversed()) else list.sortedWith(comparator)
    }

    /** Detail rows as the submitted JSON array text; related records go as {id}. */
    fun makeSubmitDetailsData(value: Any): String {
        val array = value as? JSONArray ?: try { JSONArray(value.toString()) } catch (e: Exception) { return "[]" }
        return JSONArray(array.toJSONList().map { row ->
            JSONObject(row.toString()).also { copy ->
                row.keys().forEach { key -> row.optJSONObject(key)?.optString("id")?.takeIf { it.isNotEmpty() }?.let { copy.put(key, JSONObject().put("id", it)) } }
            }
        }).toString()
    }

    // ---------- detail helpers ----------

    /** A detail button {condition: {formula, formulaParams}} is forbidden when its condition holds for the parent form and the row. */
    fun isForbiddenOfDetailOperation(btn: JSONObject, superFormValues: JSONObject, detail: JSONObject): Boolean {
        val condition = btn.parseOptJSONObject("condition") ?: btn.parseString("condition").let { if (it.isEmpty()) return false else it.toJSONObject() }
        val values = JSONObject(superFormValues.toString()).apply { detail.keys().forEach { put(it, detail.opt(it)) } }
        return FormulaHelper.formulaOfCalculateValueJudgeCondition(condition, values) == "true"
    }

    /** selectValues "target:$field;…" filled from source (objects kept whole). */
    fun parsePopDetailInitValues(selectValues: String, source: JSONObject): JSONObject? = parseInitConditions(selectValues, source)

    /** Adds the defValue of the detail's items to values where values has none. */
    fun popDetailOfAddDefaultValue(values: JSONObject, fieldModel: FieldModel): JSONObject {
        fieldModel.items?.forEach { item ->
            val name = item.parseString("name")
            if (name.isNotEmpty() && !values.has(name) && item.has("defValue")) values.putAnyOfCrude(name, item.opt("defValue"))
        }
        return values
    }

    /** "key:$field;…" (or bare field names) read from values: parameters as ids/texts, initValues as the values themselves. */
    fun parseParamName(paramName: String?, values: JSONObject): ParamName? {
        if (paramName.isNullOrEmpty()) return null
        val parameters = linkedMapOf<String, Any?>()
        val initValues = JSONObject()
        paramName.split(";", ",").filter { it.isNotEmpty() }.forEach {
            val pair = it.split(":")
            val key = pair[0]
            val source = pair.getOrElse(1) { "$" + key }
            if (source.startsWith("$")) {
                val field = source.substring(1)
                val obj = values.parseOptJSONObject(field)
                parameters[key] = obj?.parseString("id") ?: values.parseString(field)
                values.parseOptAny(field)?.let { v -> initValues.putAnyOfCrude(key, v) }
            } else {
                parameters[key] = source
                initValues.putAnyOfCrude(key, source)
            }
        }
        return ParamName(parameters, initValues)
    }

    /**
     * Runs the formulas of the detail view's fields (module fieldModel.moduleId, view
     * fieldModel.viewId) on every pulled row, then gives the rows back.
     */
    fun pullDetailOfFormuleCalculate(context: Context, detailList: List<JSONObject>, formValues: JSONObject, fieldModel: FieldModel, response: (List<JSONObject>) -> Unit) {
        ModuleHelper.getModule(context, fieldModel.moduleId ?: "") { module ->
            val formulas = module.getViewModel(fieldModel.viewId ?: "")?.fieldSet
                    ?.flatMap { it.parseJSONArray("formula").toJSONList() } ?: emptyList()
            var count = formulas.size * detailList.size
            if (count == 0) return@getModule response(detailList)
            formulas.forEach { formula ->
                detailList.forEach { row ->
                    FormulaHelper.formulaOfCalculateValue(formula, row, module, formValues, detailList, fieldModel.name,
                            { name, value -> if (value != "undefined") row.putAny(name, value) }) {
                        if (--count == 0) response(detailList)
                    }
                }
            }
        }
    }

    /**
     * Prices of the rows' products (productField) for the sales organisation salesOrgField of
     * formValues, from salesOrgPrice/getSalesOrgPrice ({data: [{productId, price}]}); each price
     * goes to the row's priceField.
     */
    fun getDetailSalesOrgPrice(salesOrgPrice: JSONObject, details: List<JSONObject>, formValues: JSONObject, response: (List<JSONObject>) -> Unit) {
        val productField = salesOrgPrice.parseString("productField")
        val priceField = salesOrgPrice.parseString("priceField")
        val idOf = { row: JSONObject -> row.parseOptJSONObject(productField)?.parseString("id") ?: row.parseString(productField) }
        val parameters = mapOf("salesOrgId" to (formValues.parseOptJSONObject(salesOrgPrice.parseString("salesOrgField"))?.parseString("id") ?: ""),
                "productIds" to JSONArray(details.map(idOf)).toString())
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getSalesOrgPriceUrl, parameters) { success, json ->
            if (success) {
                val prices = json.parseJSONArray("data").toJSONList().associate { it.parseString("productId") to it.parseAny("price") }
                details.forEach { row -> prices[idOf(row)]?.let { row.putAny(priceField, it) } }
            }
            response(details)
        }
    }

    // ---------- associated fields ----------

    /** The field names of the associated groups [{fields:"a,b", required, unique}] that must be unique together. */
    fun getAssociateRequiredOfUniqueFields(list: List<JSONObject>): List<String> =
            list.filter { it.parseBoolean("unique") }.flatMap { it.parseString("fields").split(",") }.filter { it.isNotEmpty() }

    /** A required group needs at least one of its fields filled; else false and the group's field names. */
    fun validateAssociateRequiredOfRequired(list: List<JSONObject>, values: JSONObject): Pair<Boolean, List<String>> {
        list.filter { it.parseBoolean("required") }.forEach { group ->
            val names = group.parseString("fields").split(",").filter { it.isNotEmpty() }
            if (names.none { values.parseString(it).isNotEmpty() && values.parseString(it) != "{}" }) return false to names
        }
        return true to emptyList()
    }

    /**
     * Asks base/associatedWeiyi for each unique group, one after another, whether the values of
     * its fields are unused in the module ({moduleId, fields, values, id}); response gets false and
     * the group's field names at the first one in use.
     */
    fun validateAssociateRequiredOfUnique(list: List<JSONObject>, values: JSONObject, moduleId: String, response: (Boolean, List<String>) -> Unit) {
        val groups = list.filter { it.parseBoolean("unique") }
        fun check(index: Int) {
            val group = groups.getOrNull(index) ?: return response(true, emptyList())
            val names = group.parseString("fields").split(",").filter { it.isNotEmpty() }
            val data = JSONObject().apply { names.forEach { put(it, values.parseOptJSONObject(it)?.parseString("id") ?: values.parseString(it)) } }
            val parameters = mapOf("moduleId" to ModuleHelper.getUnderLineModuleId(moduleId), "fields" to names.joinToString(","),
                    "values" to data.toString(), "id" to values.parseString("id"))
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.uniqueVerifyOfAssociateUrl, parameters) { success, json ->
                if (success && json.parseBoolean("success")) check(index + 1) else response(false, names)
            }
        }
        check(0)
    }

    // ---------- server checks ----------

    /**
     * base/uniqueVerify: is value unused by other records of the module? ({moduleId, fieldName,
     * fieldValue, id, domainClass, verifyField, conditionField, conditionValue}). response gets
     * the verdict and "data" (the record already holding the value, if any).
     */
    fun validateFieldValueOfUnique(context: Context, fieldModel: FieldModel, value: Any?, moduleId: String, id: String, response: (Boolean, JSONObject) -> Unit) {
        val text = (value as? JSONObject)?.parseString("id") ?: value?.toString() ?: ""
        val parameters = mapOf("moduleId" to ModuleHelper.getUnderLineModuleId(moduleId), "fieldName" to fieldModel.name, "fieldValue" to text, "id" to id,
                "domainClass" to fieldModel.weiyiVerifyDomainClass, "verifyField" to fieldModel.weiyiVerifyField,
                "conditionField" to fieldModel.weiyiConditionField, "conditionValue" to fieldModel.weiyiCondition)
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.uniqueVerifyUrl, parameters) { success, json ->
            response(success && json.parseBoolean("success"), json.parseJSONObject("data"))
        }
    }

    /** base/validateDetailRecord: the server checks the detail rows ({moduleId, details}); its msg is shown when they fail. */
    fun validateFieldValueOfDetail(context: Context, fieldModel: FieldModel, value: Any?, response: (Boolean) -> Unit) {
        val parameters = mapOf("moduleId" to (fieldModel.moduleId ?: ""), "details" to makeSubmitDetailsData(value ?: "[]"))
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.validateDetailRecordUrl, parameters) { success, json ->
            val pass = success && json.parseBoolean("success")
            if (!pass) Global.showMessage(json.parseString("msg").ifEmpty { "${fieldModel.label}校验未通过" })
            response(pass)
        }
    }

    private fun fail(message: String): Boolean {
        Global.showMessage(message)
        return false
    }
}
