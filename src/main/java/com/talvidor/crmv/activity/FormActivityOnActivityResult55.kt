/*
 * A stateless listener object that takes no action on click, like FormActivityOnActivityResult52.
 */
package com.talvidor.crmv.activity

import android.view.View

internal object FormActivityOnActivityResult55 : View.OnClickListener {
    override fun onClick(v: View) {
    }
}
