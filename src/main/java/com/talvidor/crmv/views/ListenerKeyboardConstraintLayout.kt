package com.talvidor.crmv.views

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

/**
 * A ConstraintLayout that reports the soft keyboard showing or hiding, seen as its height
 * shrinking or growing back (the window resizes for the keyboard).
 */
class ListenerKeyboardConstraintLayout : ConstraintLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    interface OnKeyboardListener {
        fun popUpKeyboard()
        fun pickUpKeyboard()
    }

    private var keyboardListener: OnKeyboardListener? = null

    fun setOnKeyboardListener(listener: OnKeyboardListener) {
        keyboardListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A change of more than a quarter of the height is taken as the keyboard, not a relayout
        if (oldh == 0 || Math.abs(h - oldh) < oldh / 4) return
        if (h < oldh) keyboardListener?.popUpKeyboard() else keyboardListener?.pickUpKeyboard()
    }
}
