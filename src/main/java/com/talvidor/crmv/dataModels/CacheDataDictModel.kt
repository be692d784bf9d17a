/*
 * Wraps one data-dictionary entry read from JSON: its id and the option objects from its "data"
 * array.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import org.json.JSONObject

class CacheDataDictModel(data: JSONObject) {
    /* 数据字典id */
    val dataDictId: String = data.parseString("dataDictId")
    /* 选项列表 */
    val optionList: List<JSONObject> = data.parseJSONArray("data").toJSONList()
}
