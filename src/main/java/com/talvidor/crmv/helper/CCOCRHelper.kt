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
            // 客户：公司名、地址、电话；联系人：姓名、职务、手机、邮箱
            val customer = JSONObject().put("name", result.parseString("company")).put("address", result.parseString("address"))
                    .put("phone", result.parseString("telephone"))
            val contact = JSONObject().put("name", result.parseString("name")).put("position", result.parseString("title"))
                    .put("mobile1", result.parseString("mobile")).put("email", result.parseString("email"))
            response(true, customer, contact)
        }
    }
}
