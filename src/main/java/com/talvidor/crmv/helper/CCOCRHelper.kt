package com.talvidor.crmv.helper

import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject
import java.io.File

/**
 * Reads a business-card photo with the card OCR service (UrlHelper.ccocrApiUrl) and turns its
 * result into a customer record and a contact record. The service keys come from the account
 * settings "ocrAppId"/"ocrSecretCode".
 */
object CCOCRHelper {
    fun parseVisitingCard(image: File, response: (Boolean, JSONObject?, JSONObject?) -> Unit) {
        val account = LoginHelper.accountModel.account
        val headers = mapOf("x-ti-app-id" to account.parseString("ocrAppId"), "x-ti-secret-code" to account.parseString("ocrSecretCode"))
        HttpRequestHelper.requestCCOCR(UrlHelper.ccocrApiUrl, headers, image) { success, json ->
            val result = json.parseJSONObject("result")
            if (!success || result.length() == 0) return@requestCCOCR response(false, null, null)
            // 客户：公司名、地址、电话；联系人：姓名、职务、手机、邮箱. Only the fields the card
            // has are handed on, so updating a customer never blanks a stored value.
            fun JSONObject.putRead(key: String, from: String) = apply { result.parseString(from).let { if (it.isNotEmpty()) put(key, it) } }
            val customer = JSONObject().putRead("name", "company").putRead("address", "address").putRead("phone", "telephone")
            val contact = JSONObject().putRead("name", "name").putRead("position", "title").putRead("mobile1", "mobile").putRead("email", "email")
            response(true, customer, contact)
        }
    }
}
