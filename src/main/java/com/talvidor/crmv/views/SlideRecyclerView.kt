package com.talvidor.crmv.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * A RecyclerView whose rows slide left to show their menu: the row's last child, laid out past
 * its right edge. A row opens when slid past half the menu width; one row is open at a time.
 */
class SlideRecyclerView : RecyclerView {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var touchedItem: ViewGroup? = null
    private var openItem: ViewGroup? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var sliding = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private fun menuWidth(item: ViewGroup): Int = item.getChildAt(item.childCount - 1)?.width ?: 0

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x
                downY = e.y
                lastX = e.x
                sliding = false
                touchedItem = findChildViewUnder(e.x, e.y) as? ViewGroup
                if (openItem != null && openItem != touchedItem) closeMenu()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = Math.abs(e.x - downX)
                if (touchedItem != null && dx > touchSlop && dx > Math.abs(e.y - downY)) {
                    sliding = true
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val item = touchedItem
        if (!sliding || item == null) return super.onTouchEvent(e)
        when (e.action) {
            MotionEvent.ACTION_MOVE -> {
                item.scrollTo((item.scrollX + (lastX - e.x).toInt()).coerceIn(0, menuWidth(item)), 0)
                lastX = e.x
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val open = item.scrollX > menuWidth(item) / 2
                item.scrollTo(if (open) menuWidth(item) else 0, 0)
                openItem = if (open) item else null
                sliding = false
            }
        }
        return true
    }

    fun closeMenu() {
        openItem?.scrollTo(0, 0)
        openItem = null
    }
}
