/*
 * Handles the reply to a record delete request by closing the wait dialog. A failed request or
 * success flag shows a fixed failure text; otherwise it reports the counts and closes the screen
 * with RESULT_OK.
 */
package com.talvidor.crmv.activity

import android.app.Activity

import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.widget.WaitDialog

import org.json.JSONObject

class ShowRecordDeleteCallback(val activity: ShowRecordActivity, val waitDialog: WaitDialog) : (Boolean, JSONObject) -> Unit {

    override fun invoke(isSuccess: Boolean, response: JSONObject) {
        waitDialog.dismiss()
        if (!isSuccess || !response.parseBoolean("success")) {
            Global.showMessage(LanguagesHelper.errorDeleteFailure)
        } else {
            // One id is sent per delete, so successes are 1 - failNum: failNum 0 reports 1 deleted
            // and 0 failed.
            val failNum = response.parseInt("failNum")
            Global.showMessage("本次成功删除" + (1 - failNum) + "条记录，失败" + failNum + "记录")
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
