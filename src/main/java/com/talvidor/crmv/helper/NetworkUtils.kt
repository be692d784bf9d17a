package com.talvidor.crmv.helper

import org.json.JSONObject

object NetworkUtils {
    /** Uploads each file to url as the multipart "file" field; listener gets each answer on the main thread. */
    fun fileUpload(url: String, files: List<String>, listener: UploadFileResponse) {
        for (path in files) {
            Utils.runInMainThread { HttpRequestHelper.xHttpUploadFile(url, path, listener::onResponse) }
        }
    }
}

/** Hands an upload's answer (e.g. {success, serverFile, orgName}) to the caller's response. */
class UploadFileResponse(private val response: (success: Boolean, resultData: JSONObject) -> Unit) {
    fun onResponse(success: Boolean, resultData: JSONObject) = response(success, resultData)
}
