/*
 * Loads the bitmap at url and shrinks it with compressPic1(bitmap, 100, 100). It passes the result
 * to response, or passes null when loading yields no bitmap, so response is called once either
 * way.
 */
package com.talvidor.crmv.activity

import android.graphics.Bitmap
import com.talvidor.crmv.util.BitmapUtils

internal class FormActivityInitSingPhoto1(private val url: String, private val response: (Bitmap?) -> Unit) : () -> Unit {
    override fun invoke() {
        val bitmap = BitmapUtils.getBitmap(url)
        if (bitmap != null) {
            val outBitmap = BitmapUtils.compressPic1(bitmap, 100, 100)

            response(outBitmap)
        } else {
            response(null)
        }
    }
}
