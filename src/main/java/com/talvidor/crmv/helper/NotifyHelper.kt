package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseBoolean

/**
 * Marks notifications and bulletins read. response gets whether the server accepted it.
 */
object NotifyHelper {

    /** notify/toRead with ids as a JSON array, e.g. "[12,13]". */
    fun notifyToRead(ids: List<String>, response: (Boolean) -> Unit) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.notifyToReadUrl, mapOf("ids" to "[${ids.joinToString(",")}]")) { success, result ->
            response(success && result.parseBoolean("success"))
        }
    }

    /** bulletinReaders/view with the id of the reader row. */
    fun bulletinToRead(id: String, response: (Boolean) -> Unit) {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.bulletinToReadUrl, mapOf("id" to id)) { success, result ->
            response(success && result.parseBoolean("success"))
        }
    }
}
