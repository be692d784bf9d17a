package com.talvidor.crmv.viewModels

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/** One banner picture of menu/workImage: the picture file and the page it opens. */
class WorkAdPictureModel(record: JSONObject) {
    val filePath: String = record.parseString("filePath")
    val url: String = record.parseString("url")
}
