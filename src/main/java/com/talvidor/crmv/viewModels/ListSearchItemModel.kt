package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/** One searchable field of a list's search bar (a dictField, or the global "searchValue"); valueText is the typed text. */
class ListSearchItemModel(val field: JSONObject) {
    val title: String = field.parseString("label")
    val name: String = field.parseString("name")
    val xtype: String = field.parseString("xtype")
    val moduleId: String = field.parseString("moduleId")
    var valueText: String = ""
    // 选中的关联记录（如员工）
    var valueJSON: JSONObject? = null
}
