/*
 * A shared click listener whose onClick does nothing.
 */
package com.talvidor.crmv.activity

import android.view.View

object ShowRecordNoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {

    }
}
