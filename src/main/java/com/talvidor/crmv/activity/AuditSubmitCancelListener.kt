package com.talvidor.crmv.activity

import android.view.View

/** Cancel button of the audit task's confirm dialogs: the dialog closes and nothing is sent. */
class AuditSubmitCancelListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
