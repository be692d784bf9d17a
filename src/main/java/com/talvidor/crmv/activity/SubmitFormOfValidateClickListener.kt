/*
 * Single shared click listener whose onClick does nothing.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object SubmitFormOfValidateClickListener : View.OnClickListener {

    override fun onClick(v: View?) = Unit

}
