/*
 * A click listener that writes parent's stored fieldValue into parent's fieldViewModel through the
 * activity.
 */
package com.talvidor.crmv.activity

import android.view.View

internal class FormActivityOnActivityResult51(private val parent: FormActivityOnActivityResult5) : View.OnClickListener {
    override fun onClick(v: View) {
        parent.activity.setFieldValue(parent.fieldViewModel, parent.fieldValue)
    }
}
