/*
 * Asks the user to confirm an audit decision and, once confirmed, posts it to one of two
 * task-completion endpoints. The prompt text comes from the option, except that the "不通过" option
 * uses a fixed message instead. The request sends the caller's parameters plus the activity's task
 * id, and a wait dialog stays up until the background post calls back. On success it reports
 * success, sets RESULT_OK and closes the activity; otherwise it shows the server's msg or a
 * generic failure text.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.view.View
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog

class AuditSubmitHandler(private val activity: AuditTaskActivity) : Function2<Map<String,Any>, String, Unit> {

    override fun invoke(parameter: Map<String,Any>, option:String) {
        var msg = LanguagesHelper.remindCustomConfirmMessage(option)
        if(option=="不通过") msg=LanguagesHelper.mobile_btg
        AlertDialog(activity).builder()
                .setTitle(LanguagesHelper.remindRemind)
                .setMsg(msg)
                .setNegativeButton(LanguagesHelper.remindCancel, AuditSubmitCancelListener())
                .setPositiveButton(LanguagesHelper.remindConfirm, View.OnClickListener {
                    // Carbon-copy tasks are completed through their own endpoint
                    val url = if(option=="抄送") UrlHelper.myTaskCSWFCompleteTaskUrl else UrlHelper.myTaskWFCompleteTaskUrl
                    // Copied into a new mutable map so the task id can be added without touching
                    // the caller's map; any taskId already in parameter is overwritten.
                    val para = parameter.toMutableMap()
                    para["taskId"] = activity.myTaskWFTaskId
                    val waitDialog = WaitDialog.showProgressDialog(activity, "")
                    HttpRequestHelper.requestOfBgThreadPost(url, para){ isSuccess, json ->
                        waitDialog.dismiss()
                        when {
                            // Both the transport result and the response's success flag must be
                            // true; a delivered response with success false is handled as a
                            // failure.
                            isSuccess && json.parseBoolean("success") -> {
                                Global.showMessage(LanguagesHelper.hintSubmitSuccess)
                                activity.setResult(Activity.RESULT_OK)
                                activity.finish()
                            }
                            else -> {
                                val message = json.parseString("msg")
                                // Falls back to the generic submit-failure text when the server's
                                // message is empty.
                                Global.showMessage(when{ message.isEmpty() -> LanguagesHelper.errorSubmitFailure else -> message })
                            }
                        }
                    }
                }).show()
    }
}
