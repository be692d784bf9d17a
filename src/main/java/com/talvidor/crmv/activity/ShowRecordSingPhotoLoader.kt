/*
 * Fetches a bitmap from url, compresses it via compressPic1 with 100 and 100, and passes it to
 * response, or passes null when getBitmap returns null.
 */
package com.talvidor.crmv.activity

import android.graphics.Bitmap

import com.talvidor.crmv.util.BitmapUtils

class ShowRecordSingPhotoLoader(val url: String, val response: (Bitmap?) -> Unit) : () -> Unit {

    override fun invoke() {
        val photo = BitmapUtils.getBitmap(url)
        if (photo != null) {
            response(BitmapUtils.compressPic1(photo, 100, 100))
        } else {
            response(null)
        }
    }
}
