/*
 * Click listener whose handler does nothing; one shared object serves every caller.
 */
package com.talvidor.crmv.activity

import android.view.View

object LeftSwipeNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
