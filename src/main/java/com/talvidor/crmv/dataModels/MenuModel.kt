/*
 * Describes one menu operation of a module, parsed from JSON, together with its search options and
 * view settings. Operation ids are normalised while the object is being built.
 * parseRuleToInitValues reads the rule string on demand and returns the field values that the rule
 * fixes with "eq". It returns null when there is nothing to return.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseAny
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.putAny
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringList
import org.json.JSONObject

class MenuModel(val moduleId: String, data: JSONObject) {
    /* 操作编号 */
    val id: String = data.parseString("id")
    /* 操作名字 */
    val title: String = data.parseString("title")
    /* 是否排除自己创建的数据 */
    val isExcludeEmp: Boolean = data.parseBoolean("isExcludeEmp")
    /* 是否查看范围内的所有对象 */
    val isViewAllDeptData: Boolean = data.parseBoolean("isViewAllDeptData")
    //是否只查找自己负责的
    val onlySearchOwner: Boolean = data.parseBoolean("onlySearchOwner")
    //自动搜索上下级对象
    val empUpperAndLowerFields: String = data.parseString("empUpperAndLowerFields")
    //搜索SQL关联自动搜索上下级对象
    val relEmpRangeSearchFieldName: String = data.parseString("relEmpRangeSearchFieldName")
    //公海员工范围搜索字段
    val empRangeFieldName: String = data.parseString("empRangeFieldName")
    //分支机构
    val branchRangeType: String = data.parseString("branchRangeType")
    //附加精确查找
    val fixedParams: String = data.parseString("fixedParams")
    //附加规则
    val rule: String = data.parseString("rule")
    //移动端视图编号
    val mobileViewId: String = data.parseString("mobileViewId")
    //移动端自定义视图名
    val mobileViewView: String = data.parseString("mobileViewView")
    //电脑端自定义视图
    val perigonView: String = data.parseString("perigonView")
    // 操作编号列表(去掉模块编号和所有下划线)
    val operationIds: List<String> = parseOperationIds(moduleId, data)
    // 字典字段列表 (null when the menu names none: the list then uses the module's)
    val dictFields: List<JSONObject>? = if (data.has("dictFields")) data.parseJSONArray("dictFields").toJSONList() else null

    /**
     * Normalises each id by stripping one leading moduleId and then every underscore. For example,
     * with moduleId "crm", the id "crm_add_item" becomes "_add_item" and then "additem". The id
     * "add_crm" does not start with the module id, so it keeps that text and becomes "addcrm". An
     * empty moduleId matches every id, but removing it leaves the id unchanged.
     */
    private fun parseOperationIds(moduleId: String, data: JSONObject): List<String> {
        val arr = data.parseJSONArray("operationIds").toStringList()
        val result = ArrayList<String>()

        for (item in arr) {
            var pre = item
            // Once the prefix matches, only the leading moduleId is removed; later occurrences
            // stay.
            if (pre.startsWith(moduleId)) {
                pre = pre.substring(moduleId.length)
            }

            // replace removes every underscore in one call, so the loop body runs at most once.
            while (pre.contains("_")) {
                pre = pre.replace("_", "")
            }
            result.add(pre)
        }
        return result
    }

    // 解析rule, 提取初始值
    fun parseRuleToInitValues(): JSONObject? {
        // An empty rule returns null without any parsing.
        if (this.rule.isEmpty()) return null
        val array = this.rule.toJSONArray()
        val list = array.toJSONList()
        if (list.isEmpty()) return null

        val json = JSONObject()

        // 提取所有eq操作符的键值对
        list.filter { it.parseString("searchFieldOperation") == "eq" }
                .forEach {
                    json.putAny(it.parseString("searchFieldName"),
                            it.parseAny("searchFieldValue"))
                }
        // Null is returned when no "eq" entry was found. Callers therefore get null both for an
        // empty rule and for a rule that has only other operators.
        return if (json.keys().hasNext()) json else null
    }
}
