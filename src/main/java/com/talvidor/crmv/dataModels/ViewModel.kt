package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.FormulaHelper
import org.json.JSONObject

/**
 * One view of module moduleId (list, show, add, edit, perigon…): its field set and the settings
 * the list and form screens read. data is the view definition as received.
 */
class ViewModel(val moduleId: String, val data: JSONObject) {
    val viewId: String = data.parseString("viewId")
    val title: String = data.parseString("title")
    // 字段定义，键名为 fieldSet 或 fieldset
    val fieldSet: List<JSONObject> = data.parseJSONArray(if (data.has("fieldSet")) "fieldSet" else "fieldset").toJSONList()
    val recordsUrl: String = data.parseString("recordsUrl")
    // 快速切换按钮 [{title, param}]
    val quickSwitchList: List<JSONObject> = data.parseJSONArray("quickSwitch").toJSONList()
    // 标记集合；未配置时为 null
    val markset: List<JSONObject>? = data.parseOptJSONArray("markset")?.toJSONList()
    val operationIds: List<String> = data.parseJSONArray("operationIds").toStringList()
    val isLogoHidden: Boolean = data.parseBoolean("isLogoHidden")
    val isScanQrcode: Boolean = data.parseBoolean("isScanQrcode")
    val isEditNum: Boolean = data.parseBoolean("isEditNum")
    val defSortField: String = data.parseString("defSortField")
    val defSortDir: String = data.parseString("defSortDir")
    // 关联必填/唯一 [{fields:"a,b", required, unique}]
    val associatedRequired: List<JSONObject> = data.parseJSONArray("associatedRequired").toJSONList()
    // 统计值条件（JSON 数组文本）
    val statisticsValueCond: String? = data.parseOptString("statisticsValueCond")
    // 隐藏字段条件 [{…条件…, targetField:"a,b"}]
    val hiddenFieldCond: List<JSONObject>? = data.parseOptJSONArray("hiddenFieldCond")?.toJSONList()
    val viewStyle: ListViewStyle = when (data.parseString("viewStyle").lowercase()) {
        "four", "4" -> ListViewStyle.FOUR_ITEM
        "five", "5" -> ListViewStyle.FIVE_ITEM
        "notify" -> ListViewStyle.NOTIFY_ITEM
        "standard" -> ListViewStyle.STANDARD_ITEM
        else -> ListViewStyle.THREE_ITEM
    }

    /**
     * Row colour rule "rowColorSet": [{userOptConditionDetail:[…], color:"#RRGGBB", url}]. The first
     * rule matching record gives {"color": Int, "url": String}; null when none matches.
     */
    fun calculateRowColor(record: JSONObject): Map<String, Any>? {
        val rule = data.parseJSONArray("rowColorSet").toJSONList().firstOrNull { conditionsMatch(it, record) } ?: return null
        val color = try { android.graphics.Color.parseColor(rule.parseString("color")) } catch (e: Exception) { 0 }
        return mapOf("color" to color, "url" to rule.parseString("url"))
    }

    /** Show-view rule "rowViewSet": [{userOptConditionDetail:[…], viewId}]; the first match's viewId. */
    fun calculateRowViewId(record: JSONObject): String? =
            data.parseJSONArray("rowViewSet").toJSONList().firstOrNull { conditionsMatch(it, record) }?.parseString("viewId")

    /**
     * Warning rule "warnInfo": [{…formula condition…, message}]. The messages of every condition
     * that holds for values, one a line; null when none holds.
     */
    fun warnInfoJudge(values: JSONObject): String? =
            data.parseJSONArray("warnInfo").toJSONList()
                    .filter { FormulaHelper.formulaOfCalculateValueJudgeCondition(it, values) == "true" }
                    .joinToString("\n") { it.parseString("message") }.ifEmpty { null }

    enum class ListViewStyle { THREE_ITEM, FOUR_ITEM, FIVE_ITEM, NOTIFY_ITEM, STANDARD_ITEM }
}
