package com.talvidor.crmv.helper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

/**
 * Each check returns true when all its permissions are granted; otherwise it asks for the missing
 * ones (the answer comes to the activity's onRequestPermissionsResult with requestCode) and
 * returns false.
 */
object PermissionHelper {

    private fun check(activity: Activity, requestCode: Int, vararg permissions: String): Boolean {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return true
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return false
    }

    fun checkLocationPermission(activity: Activity, requestCode: Int) =
            check(activity, requestCode, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun checkCallPhonePermission(activity: Activity, requestCode: Int) =
            check(activity, requestCode, Manifest.permission.CALL_PHONE)

    fun checkMicrophonePermission(activity: Activity, requestCode: Int) =
            check(activity, requestCode, Manifest.permission.RECORD_AUDIO)

    fun checkPhotographPermission(activity: Activity, requestCode: Int) =
            check(activity, requestCode, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkReadAndWriteStoragePermission(activity: Activity, requestCode: Int) =
            check(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun checkPerissionCalendar(activity: Activity) =
            check(activity, 0, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
}
