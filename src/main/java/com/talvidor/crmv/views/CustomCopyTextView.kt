/*
 * Turns a TextView into one whose text can be copied: a long press shows a popup below the view
 * and tints the view light blue. Tapping the popup's copy_text_view puts the current text on the
 * clipboard as plain text and closes the popup. Every constructor builds the popup before
 * installing the long-click listener, and closing the popup by any route resets the background to
 * transparent.
 */
package com.talvidor.crmv.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import com.talvidor.crmv.R

/**
 *
 * 自定义可以复制的TextView
 */
class CustomCopyTextView: TextView {

    /**
     * Built once per instance in the constructor and shared by the long-click listener, which
     * shows it, and the copy button, which dismisses it.
     */
    private var popupWindow:PopupWindow? = null

    constructor(context: Context):super(context) {
        initPopupWindow()
        initLongClickListener()
    }

    constructor(context: Context, attributeSet: AttributeSet):super(context, attributeSet) {
        initPopupWindow()
        initLongClickListener()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int): super(context, attributeSet, defStyle) {
        initPopupWindow()
        initLongClickListener()
    }
    //初始化PopupWindow
    private fun initPopupWindow() {
        //初始化布局
        val contentView = LayoutInflater.from(context).inflate(
                R.layout.custom_copy_popup_view,
                null,
                false
        )
        (contentView.findViewById<View>(R.id.copy_text_view) as? TextView)?.let {
            it.setOnClickListener(object :OnClickListener{
                override fun onClick(v: View?) {
                    val clipboardManager:ClipboardManager? =  context.getSystemService(
                            Context.CLIPBOARD_SERVICE
                    ) as? ClipboardManager
                    clipboardManager?.let {
                        // Reads text at tap time, so the text as it is when the button is tapped
                        // is what gets copied; the clip has no label.
                        it.setPrimaryClip(ClipData.newPlainText(null, text))
                    }
                    popupWindow?.dismiss()
                }
            })
        }
        // Passing true makes the popup focusable, so it takes input while it is open.
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true)
        popupWindow?.let {
            it.isTouchable = true
        }
        popupWindow?.let {
            it.isOutsideTouchable = true
        }
        popupWindow?.let {
            it.setBackgroundDrawable(BitmapDrawable())
        }
        popupWindow?.let {
            it.setOnDismissListener(object : PopupWindow.OnDismissListener{
                override fun onDismiss() {
                    // Sets transparent rather than restoring an earlier background, so any
                    // background set from layout or code is lost after the popup closes once.
                    setBackgroundColor(Color.TRANSPARENT)
                }
            })
        }
    }

    private fun initLongClickListener() {
        setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                popupWindow?.let {
                    it.showAsDropDown(v)
                }
                setBackgroundColor(Color.rgb(171,210,254))
                // Returning true consumes the long press, so no other long-click handling follows.
                return true
            }
        })
    }
}
