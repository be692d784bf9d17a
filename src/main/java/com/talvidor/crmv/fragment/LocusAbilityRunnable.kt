/*
 * Starts the location-tracking service with the work ranges passed as a JSON string extra. From
 * Android O on it starts as a foreground service, and as a plain service before that.
 */
package com.talvidor.crmv.fragment

import android.content.Intent
import android.os.Build

import com.talvidor.crmv.service.EmpLocusService

import org.json.JSONArray

internal class LocusAbilityRunnable(private val fragment: MineFragment, private val workArray: JSONArray): Runnable {
    override fun run() {
        val intent = Intent(fragment.activity!!, EmpLocusService::class.java)
        intent.putExtra("ATD_SITE_DATA", workArray.toString())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragment.activity!!.startForegroundService(intent)
        } else {
            fragment.activity!!.startService(intent)
        }
    }

}
