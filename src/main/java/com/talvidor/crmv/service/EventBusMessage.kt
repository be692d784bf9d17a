package com.talvidor.crmv.service

import org.json.JSONObject

class EventBusMessage(val type: EventBusMessageType, val content: JSONObject)
