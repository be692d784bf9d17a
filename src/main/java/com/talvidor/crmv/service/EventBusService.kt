package com.talvidor.crmv.service

/**
 * An in-app event bus: a registered service hands every posted message to its handler, until it
 * is unregistered. Messages are delivered at once on the posting thread.
 */
class EventBusService(private val handler: (EventBusMessage) -> Unit) {

    fun register() {
        synchronized(services) { if (!services.contains(this)) services.add(this) }
    }

    fun unregister() {
        synchronized(services) { services.remove(this) }
    }

    companion object {
        private val services = mutableListOf<EventBusService>()

        fun post(message: EventBusMessage) {
            synchronized(services) { services.toList() }.forEach { it.handler(message) }
        }
    }
}
