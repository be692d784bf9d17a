package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.ParametersHelper
import org.json.JSONObject

/**
 * One related item ("周边") of a perigon view: a related module's list shown under a record, with
 * its record count. With recordData the rule's paramField values are filled from that record.
 */
class PerigonItemModel(val data: JSONObject, recordData: JSONObject? = null) {
    val moduleId: String = data.parseString("moduleId")
    val title: String = data.parseString("title").ifEmpty { data.parseString("label") }
    val recordsUrl: String = data.parseString("recordsUrl")
    // 关联记录所用的视图
    val mobileViewId: String = data.parseString("mobileViewId")
    val childPerigonViewId: String = data.parseString("perigonViewId")
    // 查询条件（searchCondition 的 JSON 数组文本）
    val rule: String = data.parseString("rule").let { raw ->
        if (recordData == null || raw.isEmpty()) raw
        else ParametersHelper.parseSearchConditions(raw, recordData)?.let { org.json.JSONArray(it).toString() } ?: ""
    }
    var operationIds: List<String> = data.parseJSONArray("operationIds").toStringList()
        private set
    var recordNumber: Int = 0

    /** "extraParams" ("key:$field;…") filled from record, values left out when empty. */
    fun parseExtraParameters(record: JSONObject): Map<String, Any> =
            (ParametersHelper.parseFixedParameters(data.parseString("extraParams"), record) ?: emptyMap())
                    .filterValues { it != null && it.toString().isNotEmpty() }.mapValues { it.value!! }

    /** Drops the operation ids of every "operationCond" group [{operationIds, userOptConditionDetail}] that matches record. */
    fun filterOperation(record: JSONObject) {
        val hidden = data.parseJSONArray("operationCond").toJSONList().filter { conditionsMatch(it, record) }
                .flatMap { it.parseJSONArray("operationIds").toStringList() }
        operationIds = operationIds.filter { it !in hidden }
    }

    /** True when the "hiddenRule" group [{userOptConditionDetail}] matches record: the item is not shown. */
    fun hiddenRelue(record: JSONObject): Boolean = data.parseJSONArray("hiddenRule").toJSONList().any { conditionsMatch(it, record) }
}
