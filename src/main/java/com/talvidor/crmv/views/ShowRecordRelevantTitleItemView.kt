package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

/** One tab of the record screen's title bar: its title, underlined and coloured while selected. */
class ShowRecordRelevantTitleItemView(context: Context) : LinearLayout(context) {
    private val titleTextView = TextView(context)
    private val lineView = View(context)

    init {
        orientation = VERTICAL
        val padding = DeviceHelper.getPixel(context, 15f)
        titleTextView.setPadding(padding, 0, padding, 0)
        titleTextView.gravity = Gravity.CENTER
        titleTextView.textSize = 15f
        addView(titleTextView, LayoutParams(LayoutParams.WRAP_CONTENT, DeviceHelper.getPixel(context, 42f)))
        addView(lineView, LayoutParams(LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(context, 2f)))
        setSelect(false)
    }

    fun setTitle(title: String) {
        titleTextView.text = title
    }

    fun setSelect(isSelect: Boolean) {
        val color = resources.getColor(if (isSelect) R.color.show_record_relevant_title_selected_color else R.color.form_field_title_text_color)
        titleTextView.setTextColor(color)
        lineView.setBackgroundColor(if (isSelect) color else Color.TRANSPARENT)
    }
}
