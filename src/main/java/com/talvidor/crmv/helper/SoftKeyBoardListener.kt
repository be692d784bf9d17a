package com.talvidor.crmv.helper

import android.app.Activity
import android.graphics.Rect

/**
 * Tells when the soft keyboard of an activity opens or closes, from the height of the window's
 * visible part.
 */
class SoftKeyBoardListener private constructor(activity: Activity, private val listener: OnSoftKeyBoardChangeListener) {
    private var visibleHeight = 0

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }

    init {
        val rootView = activity.window.decorView
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            rootView.getWindowVisibleDisplayFrame(rect)
            val height = rect.height()
            when {
                visibleHeight == 0 -> visibleHeight = height
                visibleHeight - height > 200 -> { listener.keyBoardShow(visibleHeight - height); visibleHeight = height }
                height - visibleHeight > 200 -> { listener.keyBoardHide(height - visibleHeight); visibleHeight = height }
            }
        }
    }

    companion object {
        fun setListener(activity: Activity, listener: OnSoftKeyBoardChangeListener) {
            SoftKeyBoardListener(activity, listener)
        }
    }
}
