package com.talvidor.crmv.helper

import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.*
import org.json.JSONArray
import org.json.JSONObject
import javax.script.ScriptEngineManager

/**
 * The form's formulas. A formula is {formula: "a*b+[[coefficient params]]", formulaParams: "a,b,$d.c",
 * formulaTargetField: [{formulaTargetField: "c"}]} (a JSON array, or its text). Each parameter is
 * replaced in the expression by its value: a field of the form (else of the parent form), or with
 * "$" the sum of that field over the detail rows. "[[…]]" is replaced by the value
 * coefficient/getCoefficientValue gives for its searchParams; a formula with "statFormula" takes its
 * value from base/getStatFormulaVal. The expression is then evaluated as JavaScript (rhino); the
 * result text ("undefined" when there is none) goes to every target that is not itself a parameter.
 */
object FormulaHelper {

    fun formulaOfCalculateValue(formula: JSONObject,
                                formValues: JSONObject,
                                moduleModel: ModuleModel?,
                                superFormValue: JSONObject?,
                                detailList: List<JSONObject>?,
                                detailName: String?,
                                setFormulaFieldValue: (String, String) -> Unit,
                                callback: (() -> Unit)? = null) {
        val params = parseParams(formula)
        val targets = parseTargets(formula).filter { it !in params }
        val done = { value: String ->
            targets.forEach { setFormulaFieldValue(it, value) }
            callback?.invoke()
        }
        val statFormula = formula.parseString("statFormula")
        if (statFormula.isNotEmpty()) {
            val parameters = mapOf("statFormula" to statFormula, "moduleId" to (moduleModel?.moduleId ?: ""), "formValues" to formValues.toString())
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.formulaStatisticsUrl, parameters) { success, json ->
                done(if (success) json.parseString("data") else "undefined")
            }
            return
        }
        val expression = substitute(formula.parseString("formula"), params) { param ->
            if (param.startsWith("$")) sumOfDetail(detailList, param)
            else if (!formValues.has(param) && superFormValue != null && superFormValue.has(param)) superFormValue.parseOptAny(param)
            else formValues.parseOptAny(param)
        }
        resolveCoefficients(expression) { done(evaluate(it)) }
    }

    /** A detail field's summary formula: every "$field" parameter is the sum of that field over detailList. */
    fun formulaOfSummaryValue(formula: JSONObject, detailList: List<JSONObject>, setFormulaFieldValue: (String, String) -> Unit) {
        val params = parseParams(formula)
        val expression = substitute(formula.parseString("formula"), params) { param ->
            if (param.startsWith("$")) sumOfDetail(detailList, param) else 0
        }
        val value = evaluate(expression)
        parseTargets(formula).filter { it !in params }.forEach { setFormulaFieldValue(it, value) }
    }

    /** Evaluates a condition {formula, formulaParams} against values; gives "true", "false" or "undefined". */
    fun formulaOfCalculateValueJudgeCondition(condition: JSONObject, values: JSONObject): String =
            evaluate(substitute(condition.parseString("formula"), parseParams(condition)) { values.parseOptAny(it) })

    private fun parseParams(formula: JSONObject) =
            formula.parseString("formulaParams").split(",").map { it.trim() }.filter { it.isNotEmpty() }

    private fun parseTargets(formula: JSONObject): List<String> {
        val raw = formula.parseOptAny("formulaTargetField") ?: return emptyList()
        val array = raw as? JSONArray ?: try { JSONArray(raw.toString()) } catch (e: Exception) { return listOf(raw.toString()) }
        return (0 until array.length()).map { i -> array.optJSONObject(i)?.parseString("formulaTargetField") ?: array.optString(i) }
    }

    // Longer names first, so "price" does not eat into "priceTotal".
    private fun substitute(expression: String, params: List<String>, valueOf: (String) -> Any?): String {
        val names = params.sortedByDescending { it.length }
        if (names.isEmpty()) return expression
        val pattern = Regex("(?<![\\w$.])(" + names.joinToString("|") { Regex.escape(it) } + ")(?![\\w$])")
        return pattern.replace(expression) { operand(valueOf(it.value)) }
    }

    private fun operand(value: Any?): String {
        val v = (value as? JSONObject)?.parseOptAny("id") ?: value
        if (v == null || v.toString().isEmpty()) return "0"
        if (v is Number || v is Boolean) return v.toString()
        return v.toString().replace(",", "").toDoubleOrNull()?.toString() ?: JSONObject.quote(v.toString())
    }

    // "$detail.price" or "$price": the field after the last "." summed over the rows.
    private fun sumOfDetail(detailList: List<JSONObject>?, param: String): Double {
        val name = param.removePrefix("$").substringAfterLast(".")
        return detailList?.sumOf { it.parseString(name).replace(",", "").toDoubleOrNull() ?: 0.0 } ?: 0.0
    }

    private fun resolveCoefficients(expression: String, response: (String) -> Unit) {
        val matches = Regex("\\[\\[(.*?)]]").findAll(expression).toList()
        if (matches.isEmpty()) return response(expression)
        val values = arrayOfNulls<String>(matches.size)
        var count = matches.size
        matches.forEachIndexed { i, match ->
            val searchParams = match.groupValues[1].replace("(", "").replace(")", "")
            HttpRequestHelper.requestOfBgThreadPost(UrlHelper.formulaCoefficientUrl, mapOf("searchParams" to searchParams)) { success, json ->
                values[i] = if (success) operand(json.parseOptAny("value")) else "0"
                if (--count == 0) {
                    var result = expression
                    matches.forEachIndexed { j, m -> result = result.replace(m.value, values[j] ?: "0") }
                    response(result)
                }
            }
        }
    }

    private fun evaluate(expression: String): String {
        if (expression.isBlank()) return "undefined"
        return try {
            val engine = ScriptEngineManager().getEngineByName("rhino") ?: return "undefined"
            val value = engine.eval(expression) ?: return "undefined"
            val number = value as? Number
            if (number != null && number.toDouble() == Math.floor(number.toDouble()) && !number.toDouble().isInfinite()) number.toLong().toString()
            else value.toString().trim()
        } catch (e: Exception) {
            "undefined"
        }
    }
}
