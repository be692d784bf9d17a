/*
 * Receives the upload result message, closes the wait dialog, warns if fewer files came back than
 * were requested, and writes the uploaded list into the field.
 */
package com.talvidor.crmv.activity

import android.os.Handler
import android.os.Message
import com.talvidor.crmv.Global
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

internal class FileUploadHandler(
    private val activity: FormActivity,
    private val waitDialog: WaitDialog,
    private val fieldValue: String,
    private val fieldViewModel: FormFieldViewModel) : Handler() {

    override fun handleMessage(msg: Message) {
        waitDialog.dismiss()
        // The message object is expected to be the list of file records that were uploaded.
        val list = msg.obj as List<JSONObject>
        // fieldValue holds the JSON array of files that were sent, so the gap is the number of
        // failures; for example, 3 sent and 2 returned reports 1.
        if (fieldValue.toJSONArray().length() > list.size) {
            Global.showMessage(LanguagesHelper.hintFileUploadFailure(fieldValue
                    .toJSONArray().length() - list.size))
        }

        // The field is still set on partial failure, but it then holds only the files that
        // uploaded.
        activity.setFieldValue(fieldViewModel, list.toJSONArray().toString())
    }

}
