package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/** One step of a parcel's route ({context, time}); isNew marks the latest step. */
class SeeLogisticsItemModel(record: JSONObject, val isNew: Boolean) {
    val content: String = record.parseString("context")
    val time: String = record.parseString("time")
}
