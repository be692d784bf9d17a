/*
 * Provides device helpers: dp and pixel conversion, screen size in dp, a device identifier, the
 * model string, the app version and vibration. The identifier, model and version are computed on
 * first use and stored in object fields, and an empty cached value is computed again on the next
 * call.
 */
package com.talvidor.crmv.helper

import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.os.Vibrator
import android.provider.Settings

object DeviceHelper {
    private var appVer: String? = null
    var batteryPercent: String? = null

    private var uniqueID: String? = null
    private var deviceMod: String? = null

    private fun getDensity(context: Context): Float {
        return context.resources.displayMetrics.density
    }

    /**
     * The result is truncated toward zero. For example, 10 dp at density 2.75 gives 27.5, which
     * becomes 27 pixels.
     */
    fun getPixel(context: Context, dpValue: Float): Int {
        return (getDensity(context) * dpValue).toInt()
    }

    /**
     * Converts pixels back to dp without rounding. For example, 1080 px at density 2.75 gives
     * about 392.7.
     */
    fun getDensityPixel(context: Context, pixValue: Int): Float {
        return pixValue / getDensity(context)
    }

    fun getWidth(context: Context): Float {
        val displayMetrics = context.resources.displayMetrics
        val scale = displayMetrics.density
        val widthPixel = displayMetrics.widthPixels
        return (displayMetrics.widthPixels / displayMetrics.density)
    }

    fun getHeight(context: Context): Float {
        val displayMetrics = context.resources.displayMetrics
        return (displayMetrics.heightPixels / displayMetrics.density)
    }

    fun getWidthPixels(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        return displayMetrics.widthPixels
    }

    /**
     * Joins ANDROID_ID and Build.SERIAL with a hyphen and caches the result in uniqueID.
     */
    fun getUniqueIndication(resolver: ContentResolver): String {
        if (uniqueID != null && uniqueID!!.isNotEmpty()) {
            return uniqueID.toString()
        }

        var deviceID = Settings.System.getString(resolver, Settings.Secure.ANDROID_ID)

        @Suppress("DEPRECATION")
        return "$deviceID-${Build.SERIAL}".also { uniqueID = it }
    }

    /**
     * Returns a string in the form brand&model, cached after the first call.
     */
    fun getDeviceModel(): String {
        if (deviceMod != null && deviceMod!!.isNotEmpty()) {
            return deviceMod.toString()
        }

        @Suppress("DEPRECATION")
        return "${Build.BRAND}&${Build.MODEL}".also { deviceMod = it }
    }

    /**
     * A null versionName leaves the cache empty, so the function returns "" and asks the package
     * manager again next time.
     */
    fun getAppVersion(context: Context): String {
        if (appVer == null || appVer!!.isEmpty()) {
            appVer = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }

        return appVer.orEmpty()
    }

    /**
     * Vibrates for 2000 ms. Nothing happens if the service is not a Vibrator.
     */
    fun startVibrator(context: Context) {
        (context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(2000)
    }
}
