package com.talvidor.crmv.activity

import android.view.View

/**
 * "刷新" on the prompt that the operation is disabled for the row: reloads the list.
 */
class LeftSwipeRefreshClickListener(private val outer: LeftSwipeOperationCallback) : View.OnClickListener {
    override fun onClick(v: View?) {
        outer.listActivity.listRefreshLayout?.autoRefresh()
    }
}
