package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.*
import com.talvidor.crmv.helper.ModuleHelper
import org.json.JSONObject

/**
 * Metadata of one module as model/phone returns it: fields, fuzzy-search fields ("mohu"),
 * operations, views, menus and the data-scope settings. data is kept as received, so ModuleHelper
 * can write it to the module cache file.
 */
class ModuleModel(val moduleId: String, val data: JSONObject) {
    private val fieldList: List<JSONObject> = data.parseJSONArray("fields").toJSONList()
    // 字段字典数据
    val dictFieldList: List<JSONObject> = data.parseJSONArray("dictFields").toJSONList()
    val operationList: List<OperationModel> = data.parseJSONArray("operation").toJSONList().map { OperationModel(moduleId, it) }
    val menuList: List<MenuModel> = data.parseJSONArray("menu").toJSONList().map { MenuModel(moduleId, it) }
    // Views are keyed by the lower-cased viewId, so "customerMList" and "customermlist" are the same view.
    private val viewMap: MutableMap<String, ViewModel> = data.parseJSONArray("view").toJSONList()
            .map { ViewModel(moduleId, it) }.associateBy { it.viewId.lowercase() }.toMutableMap()
    // 模糊搜索提示，如 "名称/电话"：mohu 各项的 alias，不含 mobile 为 false 的项
    val mohuStr: String = data.parseJSONArray("mohu").toJSONList()
            .filter { it.parseOptBoolean("mobile") != false }.map { it.parseString("alias") }
            .filter { it.isNotEmpty() }.joinToString("/")
    val initConditions: String = data.parseString("initConditions")
    val isExcludeEmp: Boolean = data.parseBoolean("isExcludeEmp")
    val isViewAllDeptData: Boolean = data.parseBoolean("isViewAllDeptData")
    val onlySearchOwner: Boolean = data.parseBoolean("onlySearchOwner")
    val empUpperAndLowerFields: String = data.parseString("empUpperAndLowerFields")
    val relEmpRangeSearchFieldName: String = data.parseString("relEmpRangeSearchFieldName")
    val empRangeFieldName: String = data.parseString("empRangeFieldName")
    val fixedParams: String = data.parseString("fixedParams")
    // 是否支持历史循环
    val isHistoryVerses: Boolean = data.parseBoolean("isHistoryVerses")

    /** Keys of the values stored with a module's records. */
    object Keys {
        const val REALM_ID = "REALM_ID"
    }

    fun containsView(viewId: String): Boolean = viewMap.containsKey(viewId.lowercase())

    fun getViewModel(viewId: String): ViewModel? = viewMap[viewId.lowercase()]

    /** operationId is the id without module prefix and underscores, e.g. "add". */
    fun getOperationModel(operationId: String): OperationModel? = operationList.firstOrNull { it.operationId == operationId }

    /** The label of field name, or null when the module has no such field. */
    fun getFieldTitle(name: String): String? = fieldList.firstOrNull { it.parseString("name") == name }?.parseOptString("label")

    /** The module's initConditions applied to record, see parseInitConditions. */
    fun parseInitConditionsToInitValues(record: JSONObject): JSONObject? = parseInitConditions(initConditions, record)

    /**
     * Registers the view "<smallHump>MCDataModify": the data_modify add view's fields followed by
     * the fields of this module's view, under the title of this module's view.
     */
    fun setViewOfDataModify(title: String, fieldSet: List<JSONObject>, originalFieldSet: List<JSONObject>) {
        val viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "MCDataModify"
        val json = JSONObject().put("viewId", viewId).put("title", title)
                .put("fieldSet", (originalFieldSet + fieldSet).toJSONArray())
        viewMap[viewId.lowercase()] = ViewModel(moduleId, json)
    }

    /**
     * Registers the view "customerMTransferObject" from the customer/searchTransferObj response:
     * its "data" is the field set (an array), or a view object holding one.
     */
    fun setViewOfCustomerTransferObject(response: JSONObject) {
        val view = response.parseOptJSONObject("data") ?: JSONObject().put("fieldSet", response.parseJSONArray("data"))
        view.put("viewId", "customerMTransferObject")
        viewMap["customermtransferobject"] = ViewModel(moduleId, view)
    }
}

/**
 * initConditions are "target:source" pairs joined by ";". A source starting with "$" is a field of
 * record (or of extra, when extra has it) and keeps its value as it is, objects included; any
 * other source is taken literally. Empty values are left out. Null when nothing is set.
 */
internal fun parseInitConditions(initConditions: String, record: JSONObject, extra: JSONObject? = null): JSONObject? {
    if (initConditions.isEmpty()) return null
    val json = JSONObject()
    initConditions.split(";").forEach {
        val pair = it.split(":")
        if (pair.size != 2 || pair[0].isEmpty()) return@forEach
        val value: Any = if (pair[1].startsWith("$")) {
            val field = pair[1].substring(1)
            if (extra != null && extra.has(field)) extra.parseAny(field) else record.parseAny(field)
        } else pair[1]
        if (value.toString().isNotEmpty()) json.putAny(pair[0], value)
    }
    return if (json.length() > 0) json else null
}
