/*
 * Checks whether the installed app's version name differs from the one reported by an update
 * endpoint and, if so, offers an update dialog. The check reads the local versionName, posts to
 * the endpoint, and compares the returned "version". A dialog shows the returned "content", and
 * its positive button opens a download link with ACTION_VIEW. Both version strings are kept in
 * public fields that each check overwrites.
 */
package com.talvidor.crmv.helper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View

import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

object UpgradeAppHelper {
    var localVersionStr = ""
    var newVersionStr = ""
    fun testVersionNumber(context: Context){
        val localPackage = context.packageManager.getPackageInfo(context.packageName, 0)
        val localVersion = localPackage.versionName
        // A null versionName skips the check entirely.
        localVersion?.let {
            localVersionStr = it
            val url = "http://updates.example/appVersion/newApp?edition=1&&platform=Android"
            HttpRequestHelper.requestOfPost(url, null) { success: Boolean, json: JSONObject ->
                if (success) {
                    newVersionStr = json.optString("version")
                    // The comparison is plain string inequality rather than ordering, so any
                    // difference, such as "2.0" against "2.0.0", triggers the prompt.
                    if (newVersionStr.isNotEmpty() && newVersionStr != it) {
                        alertUpgradeApp(context, json.optString("content"))
                    }
                }
            }
        }
    }

    private fun alertUpgradeApp(context: Context, msg: String) {
        val dialog = AlertDialog(context).builder().setTitle(LanguagesHelper.remindUpdateRemind).setMsg(msg)
        // The "not now" button has an empty listener and does nothing beyond what the dialog
        // itself does.
        dialog.setNegativeButton(LanguagesHelper.remindNotUpdateForNow, View.OnClickListener { })
        dialog.setPositiveButton(LanguagesHelper.remindUpdateForNow, View.OnClickListener {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse("https://downloads.example/store/Android/1/new/app.apk"))
                    context.startActivity(intent)
                })
        dialog.show()
    }
}
