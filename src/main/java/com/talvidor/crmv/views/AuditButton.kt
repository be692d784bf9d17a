package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/** Option button of the audit panels: shows the option's label and keeps its audit_result_ value. */
class AuditButton : Button {
    var value: String = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
}
