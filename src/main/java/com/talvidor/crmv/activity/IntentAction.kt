package com.talvidor.crmv.activity

/**
 * Actions a refresh message names (EventBusMessage.getAction()).
 */
object IntentAction {
    const val SEND_REFRESH = "SEND_REFRESH"
    const val REFRESH_DATA = "REFRESH_DATA"
}
