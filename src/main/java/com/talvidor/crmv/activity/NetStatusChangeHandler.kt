/*
 * Event-bus handler that reacts only to NET_STATUS_CHANGE by printing a fixed marker to standard
 * output; other message types are ignored.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.service.EventBusMessage
import com.talvidor.crmv.service.EventBusMessageType

object NetStatusChangeHandler : ((EventBusMessage) -> Unit) {
    override fun invoke(message: EventBusMessage) {
        when(message.type){
            EventBusMessageType.NET_STATUS_CHANGE -> {
                print("gggg")
            }
            else -> {}
        }
    }
}
