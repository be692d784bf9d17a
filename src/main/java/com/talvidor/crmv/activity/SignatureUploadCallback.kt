package com.talvidor.crmv.activity

import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.viewModels.FormFieldViewModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * The uploaded signature files go into the field being edited, as a JSON array.
 */
internal class SignatureUploadCallback(
    private val outer: SignatureSubmitHandler,
    private val dialog: WaitDialog,
    private val model: FormFieldViewModel) : (List<JSONObject>) -> Unit {

    override fun invoke(files: List<JSONObject>) {
        dialog.dismiss()
        outer.activity.setFieldValue(model, files.toJSONArray().toString())
    }
}
