package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState

/**
 * The pull-down header of the lists: tells the state of the pull.
 */
class MyRefreshHeader(context: Context) : TextView(context), RefreshHeader {
    init {
        gravity = Gravity.CENTER
        textSize = 13f
        setTextColor(Color.GRAY)
        text = "下拉刷新"
    }

    override fun getView(): View = this

    override fun onStateChanged(layout: RefreshLayout?, oldState: RefreshState?, newState: RefreshState?) {
        when (newState) {
            RefreshState.PullDownToRefresh -> text = "下拉刷新"
            RefreshState.ReleaseToRefresh -> text = "释放刷新"
            RefreshState.Refreshing -> text = "正在刷新..."
            RefreshState.RefreshFinish -> text = "刷新完成"
            else -> {}
        }
    }
}
