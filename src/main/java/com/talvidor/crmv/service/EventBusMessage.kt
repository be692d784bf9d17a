package com.talvidor.crmv.service

import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

class EventBusMessage(val type: EventBusMessageType, val content: JSONObject) {
    /** The action a refresh message names (IntentAction), kept in content as "action". */
    fun getAction(): String = content.parseString("action")

    /** The row index a SEND_REFRESH message marks selected, kept in content as "f_id". */
    fun getF_id(): String = content.parseString("f_id")
}
