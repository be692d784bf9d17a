/*
 * First step of the two-signature print flow: once the customer signature decodes, it asks the
 * activity for the second signature image and chains to PrintOverServiceSign.
 */
package com.talvidor.crmv.activity

import android.graphics.Bitmap
import com.talvidor.crmv.Global
import org.json.JSONObject

internal class PrintOverCustomerSign(
    val activity: FormActivity,
    private val signRecord: JSONObject,
    val record: JSONObject) : ((Bitmap?) -> Unit) {

    override fun invoke(bitmap: Bitmap?) {
        if (bitmap != null) {

            // The customer bitmap is carried into the next callback, so printing waits until both
            // images exist.
            activity.initSingPhoto(2, signRecord, PrintOverServiceSign(this, bitmap))

        } else {
            Global.showMessage("客户签名解析失败")
        }
    }

}
