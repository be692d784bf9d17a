package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import org.json.JSONObject

/** A node of a tree pick list ({id, text, leaf, children}); level is its depth, children load when it opens. */
class TreeNodeModel(val record: JSONObject, val level: Int = 0) {
    val id: String = record.parseString("id")
    val text: String = record.parseString("text")
    val isLeaf: Boolean = record.parseBoolean("leaf")
    var isOpen: Boolean = false
    var children: List<TreeNodeModel> = record.parseJSONArray("children").toJSONList().map { TreeNodeModel(it, level + 1) }
}
