package com.talvidor.crmv.activity

import android.app.Dialog
import android.content.Context

/**
 * Dialog for picking a form field, created lazily by FormActivity with the activity as context.
 */
class FieldPickerDialog(context: Context) : Dialog(context)
