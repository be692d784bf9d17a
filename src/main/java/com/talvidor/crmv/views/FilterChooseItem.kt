package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.FilterItemChooseModel

/**
 * Filter row of options (select, multi-select, yes/no, marks), four a line; a tap selects or
 * unselects an option through the model.
 */
class FilterChooseItem : RelativeLayout {
    private var titleTextView: TextView? = null
    private var contentLayout: RelativeLayout? = null

    /** Width the option grid lays out in; four options with 10 gaps share it. */
    var contentWidth: Float = DeviceHelper.getWidth(context) - 40

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_choose_item, this)
        titleTextView = findViewById(R.id.title_text_view)
        contentLayout = findViewById(R.id.content_layout)
    }

    fun setModel(model: FilterItemChooseModel) {
        titleTextView?.text = model.title
        contentLayout?.removeAllViews()
        val optionWidth = (contentWidth - 30) / 4
        model.optionList.forEachIndexed { index, option ->
            val textView = TextView(context)
            textView.text = option.text
            textView.textSize = 12f
            textView.gravity = Gravity.CENTER
            textView.setTextColor(if (option.isSelected) resources.getColor(R.color.filter_item_option_text_selected_color) else Color.BLACK)
            textView.setBackgroundResource(if (option.isSelected) R.drawable.filter_item_option_selected_shape else R.drawable.filter_item_option_normal_shape)
            val layoutP = LayoutParams(getPxi(optionWidth), getPxi(30f))
            layoutP.leftMargin = getPxi((index % 4) * (optionWidth + 10f))
            layoutP.topMargin = getPxi((index / 4) * 40f)
            textView.setOnClickListener {
                model.selectOption(index, !option.isSelected)
                setModel(model)
            }
            contentLayout?.addView(textView, layoutP)
        }
    }

    private fun getPxi(value: Float): Int = DeviceHelper.getPixel(context, value)
}
