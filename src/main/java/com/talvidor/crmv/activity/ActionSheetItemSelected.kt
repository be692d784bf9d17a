/*
 * Serves as the no-argument callback for one chosen action-sheet entry, storing that entry's value
 * in a form field.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONObject

internal class ActionSheetItemSelected(
    private val item: JSONObject,
    private val activity: FormActivity,
    private val actionSheetDialog: ActionSheetDialog2,
    private val fieldViewModel: FormFieldViewModel) : (() -> Unit) {

    override fun invoke() {
        // The entry's "value" string goes through the activity's setFieldValue rather than
        // straight to the view model.
        activity.setFieldValue(fieldViewModel, item.parseString("value"))
    }

}
