package com.talvidor.crmv.activity

import android.view.View

/** S/N not among the checked ones: saving anyway writes the number into the field. */
internal class SnSaveOnConfirm(private val outer: SnCheckCallback) : View.OnClickListener {
    override fun onClick(v: View?) = outer.activity.setFieldValue(outer.fieldViewModel, outer.fieldValue)
}

/** Not saving keeps the field as it was. */
internal object SnSaveOnCancel : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}

/** S/N check request failed: saving anyway writes the number into the field. */
internal class SnFailSaveOnConfirm(private val outer: SnCheckCallback) : View.OnClickListener {
    override fun onClick(v: View?) = outer.activity.setFieldValue(outer.fieldViewModel, outer.fieldValue)
}

/** Not saving keeps the field as it was. */
internal object SnFailSaveOnCancel : View.OnClickListener {
    override fun onClick(v: View?) = Unit
}
