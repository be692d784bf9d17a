/*
 * Handles the title bar's right button on a FormActivity, picking the action from the form's
 * operation type and its model data. Viewing reveals the operation view, batch update submits at
 * once, and other modes either submit through validation or first offer an action sheet with
 * temp-save and submit. The nested action classes keep a reference to this handler and call back
 * into its activity when a sheet entry is chosen.
 */
package com.talvidor.crmv.activity

import android.view.View
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.helper.LanguagesHelper

internal class TitleViewRightHandle(val activity: FormActivity) : () -> Unit {
    override fun invoke() {
        // Both calls run before any branch, so every path starts with quick edit ended and the
        // parameters emptied.
        activity.endFieldQuickEdit()

        activity.viewModelParameters?.clear()

        if (activity.formOperationType == FormActivity.FormOperationType.LOOK_FORM) {
            if (activity.operationView != null) {
                activity.operationView!!.visibility = View.VISIBLE
            }
        } else if (activity.formOperationType == FormActivity.FormOperationType.BATCH_UPDATE) {
            activity.submitFormOfBatchUpdate()
        } else {
            // Sheet shown only for history modules on a new record or one whose auditState is 10;
            // an existing record with auditState 5 falls through to the TempWu check.
            if (activity.moduleModel != null && activity.moduleModel!!.isHistoryVerses && (activity.formOperationType == FormActivity.FormOperationType.INSERT || activity.formValues.parseInt("auditState") == 10)) {
                val dialog = ActionSheetDialog2(activity)
                dialog.addAction(LanguagesHelper.sheetTempSave, TitleRightTempSaveAction(this))
                dialog.addAction(LanguagesHelper.operationSubmit, TitleRightValidateAction(this))
                dialog.show()
            } else if (activity.viewModel != null && activity.viewModel!!.data != null && activity.viewModel!!.data!!.parseBoolean("TempWu")) {
                val dialog = ActionSheetDialog2(activity)
                dialog.addAction(LanguagesHelper.sheetTempSave, TempWuTempSaveAction(this))
                dialog.addAction(LanguagesHelper.operationSubmit, TempWuSubmitAction(this))
                dialog.show()
            } else {
                activity.submitFormOfValidate()
            }
        }
    }

    private class TempSaveAction(private val outer: TitleViewRightHandle) : () -> Unit {

        override fun invoke() {
            if (outer.activity.moduleModel != null) {
                outer.activity.submitFormOfValidate(true)
            }
        }
    }

    private class SubmitAction(private val outer: TitleViewRightHandle) : () -> Unit {

        override fun invoke() {
            outer.activity.submitFormOfValidate(false)
        }
    }

    private class TempWuTempSaveAction(private val outer: TitleViewRightHandle) : () -> Unit {

        override fun invoke() {
            // Both TempWu actions submit with false; only the Temp value written into the data
            // differs. The !! relies on the non-null check made when the sheet was built.
            outer.activity.viewModel!!.data!!.put("Temp", true)
            outer.activity.submitFormOfValidate(false)
        }
    }

    private class TempWuSubmitAction(private val outer: TitleViewRightHandle) : () -> Unit {

        override fun invoke() {
            outer.activity.viewModel!!.data!!.put("Temp", false)
            outer.activity.submitFormOfValidate(false)
        }
    }
}
