package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/** A print template offered for a record: its id, name and template file. */
class PrintModelModel(val record: JSONObject) {
    val id: String = record.parseString("id")
    val name: String = record.parseString("name")
    val fileAddress: String = record.parseString("fileAddress")
}
