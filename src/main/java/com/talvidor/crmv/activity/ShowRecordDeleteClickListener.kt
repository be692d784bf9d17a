/*
 * Deletes the shown record when its view is clicked. It either posts a delete request or, for
 * modules that OffLineHelper reports as offline, stores the request in a local upload_record
 * table. Both paths build the same parameter map first, so the stored parameter text reflects what
 * would have been posted. The online path hands the reply to ShowRecordDeleteCallback, while the
 * offline path finishes the activity itself and returns the edited row under EDIT_ROW.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.view.View

import com.talvidor.crmv.Global
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.helper.SQLManger
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog

import java.util.Date

class ShowRecordDeleteClickListener(val activity: ShowRecordActivity, val operation: OperationModel) : View.OnClickListener {

    override fun onClick(v: View?) {
        val url = UrlHelper.baseDeleteUrl
        val paramMap = LinkedHashMap<String, Any?>()
        // The id is sent as a one-element JSON array of strings, so id 42 becomes ["42"].
        paramMap["ids"] = "[\"" + activity.recordData.parseString("id") + "\"]"

        paramMap["moduleId"] = ModuleHelper.getUnderLineModuleId(activity.moduleId) //当前操作所属模块

        if (activity.enterMenuText.isNotEmpty()) {
            paramMap["menuText"] = activity.enterMenuText
        }
        paramMap["operationId"] = operation.id //当前操作id
        // moduleModel must already be set by ShowRecordInitModuleHandler, or the !! throws.
        if (OffLineHelper.isOffLineMoudel(activity, activity.moduleModel!!.moduleId)) {
            val id = activity.recordData.parseString("id")
            if (!id.isNullOrEmpty()) {
                SQLManger.initCreateTable(activity)
                val sql = "CREATE TABLE IF NOT EXISTS upload_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,moduleId TEXT,viewId TEXT,parameter TEXT,code TEXT,url TEXT,title TEXT NOT NULL)"

                // A failed create only shows a message; the insert below is still attempted.
                if (!SQLManger.creatTable(sql)) {
                    Global.showMessage("创表失败")
                }
                // Stored in the parameter column in the map's toString form, such as {ids=...,
                // moduleId=...}, not as JSON.
                val code = paramMap.toString()
                val date = Date().toStringOfDefaultPattern()
                val title = activity.viewModel?.title ?: activity.enterTitle
                val mTitle = title + " " + operation.text + " " + date
                if (SQLManger.insertUploadRecord("upload_record", arrayOf("moduleId", "viewId", "parameter", "url", "title"), arrayOf(activity.moduleId, activity.viewId, code, url, mTitle))) {
                    Global.showMessage("删除操作已经缓存")
                    val intent = Intent()
                    intent.putExtra("EDIT_ROW", activity.currenteditRow)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else {
                    Global.showMessage("删除操作缓存失败")
                }
            } else {
                // With no record id there is nothing to store, yet the screen still closes with
                // RESULT_OK.
                val intent = Intent()
                intent.putExtra("EDIT_ROW", activity.currenteditRow)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        } else {
            val waitDialog = WaitDialog.showProgressDialog(activity, "")
            HttpRequestHelper.requestOfBgThreadPost(url, paramMap, ShowRecordDeleteCallback(activity, waitDialog))
        }
    }
}
