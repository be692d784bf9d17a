package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ParametersHelper
import com.talvidor.crmv.helper.UrlHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * One operation (button) of module moduleId. "moduleId" and "mobileVw" in data name the module and
 * view the operation opens.
 */
class OperationModel(val moduleId: String, val data: JSONObject) {
    // 完整编号，如 customer_add
    val id: String = data.parseString("id")
    // 去掉模块编号前缀和下划线的编号，如 add
    val operationId: String = id.let { if (it.startsWith(moduleId)) it.substring(moduleId.length) else it }.replace("_", "")
    val text: String = data.parseString("text")
    // 相对地址
    val submitUrl: String = data.parseString("submitUrl")
    val viewModuleId: String = data.parseString("moduleId")
    val viewViewId: String = data.parseString("mobileVw")
    val enableMobile: Boolean = data.parseBoolean("enableMobile")
    val autoDisabled: Boolean = data.parseBoolean("autodisabled")
    val isCustom: Boolean = data.parseBoolean("isCustom")
    val auto: Boolean = data.parseBoolean("auto")
    val showWin: Boolean = data.parseBoolean("showWin")
    val confirmText: String = data.parseString("confirmText")
    val ocrType: Int = data.parseInt("ocrType")
    val nextOperationId: String = data.parseString("nextOperationId")
    private val hasCondition: Boolean = data.parseBoolean("hasCondition")
    val optRecordType: OperationRecordType = if (data.parseString("optRecords") == "many") OperationRecordType.MANY else OperationRecordType.ONE
    val optType: OperationType = when (data.parseString("optType").lowercase()) {
        "add" -> OperationType.ADD
        "insert" -> OperationType.INSERT
        "copy" -> OperationType.COPY
        "update" -> OperationType.UPDATE
        "confirm" -> OperationType.CONFIRM
        "confirmmenu" -> OperationType.CONFIRM_MENU
        "ocr" -> OperationType.OCR
        "outpage" -> OperationType.OUT_PAGE
        "batchoperation" -> OperationType.BATCH_OPERATION
        else -> OperationType.OTHER
    }

    /** True when one group of userOptConditions fully matches record: the operation is then disabled for it. */
    fun isForbidden(record: JSONObject): Boolean =
            data.parseJSONArray("userOptConditions").toJSONList().any { conditionsMatch(it, record) }

    /**
     * Asks the server (base/judgeOptCondition) whether the operation is disabled for record; only
     * operations flagged hasCondition are asked. result gets true when "data" is true; a failed
     * request does not disable the operation.
     */
    fun isForbiddenOfService(record: JSONObject, result: (Boolean) -> Unit) {
        if (!hasCondition) return result(false)
        val parameters = mapOf("id" to record.parseString("id"), "moduleId" to moduleId, "operationId" to id)
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.operationDisableValidation, parameters) { success, json ->
            result(success && json.parseBoolean("data"))
        }
    }

    /** Edit-view rule "rowEditViewSet": [{userOptConditionDetail:[…], viewId}]; the first match's viewId. */
    fun calculateRowEditViewId(record: JSONObject): String? =
            data.parseJSONArray("rowEditViewSet").toJSONList().firstOrNull { conditionsMatch(it, record) }?.parseString("viewId")

    /** The operation's initConditions applied to record; fields extra holds are taken from it first. */
    fun parseInitConditionsToInitValues(record: JSONObject, extra: JSONObject? = null): JSONObject? =
            parseInitConditions(data.parseString("initConditions"), record, extra)

    /** initConditions as request parameters: "$field" gives the field's id or text. */
    fun parseInitConditionsToParameters(record: JSONObject): Map<String, Any?> =
            ParametersHelper.parseFixedParameters(data.parseString("initConditions"), record) ?: emptyMap()

    /** updateField "field:value;…" as the fields a confirm operation sets. */
    fun parseUpdateFieldParameters(): Map<String, Any?> =
            ParametersHelper.parseFixedParameters(data.parseString("updateField")) ?: emptyMap()

    enum class OperationType { ADD, INSERT, COPY, UPDATE, CONFIRM, CONFIRM_MENU, OCR, OUT_PAGE, BATCH_OPERATION, OTHER }

    enum class OperationRecordType { ONE, MANY }
}

/**
 * A condition group {userOptConditionDetail:[{fieldName, operator, value, dbType, emptyType}]}
 * matches when every detail holds for record. emptyType 1/2 asks for an empty/non-empty value;
 * value "me" stands for the logged-in employee; in/notin take comma-separated values; other
 * operators (==, !=, >, >=, <, <=) compare numbers when both sides are numbers, else text.
 */
internal fun conditionsMatch(group: JSONObject, record: JSONObject): Boolean {
    val details = group.parseJSONArray("userOptConditionDetail").toJSONList()
    return details.isNotEmpty() && details.all { d ->
        val raw = record.parseOptAny(d.parseString("fieldName"))
        val actual: List<String> = when (raw) {
            null -> emptyList()
            is JSONObject -> listOf(raw.parseString("id"))
            is JSONArray -> raw.toJSONList().map { it.parseString("id") }
            else -> listOf(raw.toString())
        }.filter { it.isNotEmpty() }
        when (d.parseString("emptyType")) {
            "1" -> return@all actual.isEmpty()
            "2" -> return@all actual.isNotEmpty()
        }
        var value = d.parseString("value")
        if (value == "me") value = LoginHelper.accountModel.id.toString()
        val values = value.split(",")
        when (val op = d.parseString("operator")) {
            "in" -> actual.any { it in values }
            "notin" -> actual.none { it in values }
            else -> actual.any { a ->
                val c = a.toDoubleOrNull()?.let { x -> value.toDoubleOrNull()?.let { x.compareTo(it) } } ?: a.compareTo(value)
                when (op) { "==", "=", "eq" -> c == 0; "!=", "ne" -> c != 0; ">", "gt" -> c > 0; ">=", "ge" -> c >= 0; "<", "lt" -> c < 0; "<=", "le" -> c <= 0; else -> false }
            }
        }
    }
}
