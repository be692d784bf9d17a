/*
 * Shows a date-range filter as a grid of preset option buttons with a row of start and end date
 * buttons below, all drawn from a FilterItemDateRangeModel. setModel must be called first: its
 * first call builds the child views, and every call restyles them from the model's selection flags
 * and dates. Tapping a preset or a date button changes the shared model's selection and then calls
 * setModel again to redraw. Date buttons also pass true (start) or false (end) to the handler
 * given to bindSelectDate, so picking the actual date happens outside this view.
 */
package com.talvidor.crmv.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FilterItemDateRangeModel

@SuppressLint("ViewConstructor")
class FilterDateRangeItem : RelativeLayout {

    /**
     * Held by reference and changed in place by the click handlers; null until setModel runs, so
     * taps before that do nothing.
     */
    private var model: FilterItemDateRangeModel ?= null

    private var selectDateHandle: ((Boolean) -> Unit) ?= null

    /**
     * Option views in the same order as model.optionList, so a list index maps straight to a model
     * option index.
     */
    private val optionViewList: MutableList<TextView> = mutableListOf()

    /**
     * Can be set from outside, but the new value only affects sizes when buildOptionView runs,
     * which is on the first setModel.
     */
    var contentWidth: Float = DeviceHelper.getWidth(context) - 40

    private val optionHeight: Float = 30F

    /**
     * Four columns share contentWidth minus three 10-unit gaps; for example contentWidth 335 gives
     * (335 - 30) / 4 = 76.25 per option.
     */
    private val optionWidth: Float
        get() {
                return (contentWidth - 30) / 4
        }

    private var titleTextView: TextView ?= null

    private var contentLayout: RelativeLayout? = null

    private var startDateTextView: TextView ?= null
    private var endDateTextView: TextView ?= null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_date_range_item, this)
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
    }

    private fun buildOptionView() {
        // Clearing both the container and the list keeps optionViewList aligned with the views
        // actually shown if the grid is rebuilt.
        contentLayout?.removeAllViews()
        optionViewList.clear()

        model?.optionList?.forEachIndexed { index, dateRangeOption ->
            val textView = TextView(context)
            textView.text = dateRangeOption.text
            textView.textSize = 12F
            textView.gravity = Gravity.CENTER
            val layoutP = LayoutParams(
                getPxi(optionWidth),
                getPxi(optionHeight)
            )
            // Options are laid out in a grid of four per row with 10dp gaps
            layoutP.leftMargin = getPxi((index % 4) * (optionWidth + 10F))
            // For index 5 with width 76.25: column 5 % 4 = 1 gives left 86.25, row 5 / 4 = 1 gives
            // top 40, both then converted by getPxi.
            layoutP.topMargin = getPxi((index / 4) * (optionHeight + 10F))

            contentLayout?.addView(textView, layoutP)
            optionViewList.add(textView)
            textView.setOnClickListener { optionClickEvent(index) }

        }
        // 自定义时间插件
        startDateTextView = TextView(context)
        startDateTextView?.textSize = 12F
        startDateTextView?.gravity = Gravity.CENTER
        startDateTextView?.setBackgroundResource(R.drawable.filter_item_option_normal_shape)
        val startLayoutP = LayoutParams(
            getPxi(optionWidth * 2),
            getPxi(optionHeight)
        )
        // (30 + 10) * 4 = 160 puts the date row at the fifth grid row, just below four rows of
        // options.
        startLayoutP.topMargin = getPxi((optionHeight + 10F) * 4F)
        contentLayout?.addView(startDateTextView, startLayoutP)
        startDateTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                customDateClickEvent(true)
            }
        })

        val splitLineView = View(context)
        splitLineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
        val splitLP =  LayoutParams(
            getPxi(10F),
            getPxi(1F)
        )
        // 160 + 15 puts the line halfway down the date row, in the gap left between the two
        // half-width date buttons.
        splitLP.topMargin =  getPxi(((optionHeight + 10F) * 4F + optionHeight * 0.5F))
        splitLP.addRule(CENTER_HORIZONTAL)
        contentLayout?.addView(splitLineView, splitLP)

        endDateTextView = TextView(context)
        endDateTextView?.textSize = 12F
        endDateTextView?.gravity = Gravity.CENTER
        endDateTextView?.setBackgroundResource(R.drawable.filter_item_option_normal_shape)
        val endLayoutP = LayoutParams(
            getPxi(optionWidth * 2),
            getPxi(optionHeight)
        )
        endLayoutP.topMargin = getPxi(4F * (optionHeight + 10F))
        // Aligned right and two columns wide, so it mirrors the start button, which stays at the
        // left edge.
        endLayoutP.addRule(ALIGN_PARENT_RIGHT)
        contentLayout?.addView(endDateTextView, endLayoutP)
        endDateTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                customDateClickEvent(false)
            }
        })
    }

    fun setModel(model: FilterItemDateRangeModel) {
        this.model = model

        // The views are built only once, so later calls just restyle them; options added to the
        // model after that get no view.
        if (optionViewList.isEmpty() || startDateTextView == null || endDateTextView == null) {
            buildOptionView()
        }


        titleTextView?.text = model.title
        var i = 0

        model.optionList.forEach {
            // Skips model options that have no built view instead of indexing past the list.
            if (optionViewList.size > i) {
                optionViewList[i].setTextColor(if (it.isSelected) {
                    resources.getColor(R.color.filter_item_option_text_selected_color)
                } else {
                    Color.BLACK
                })
                optionViewList[i].setBackgroundResource(if (it.isSelected) {
                    R.drawable.filter_item_option_selected_shape
                } else {
                    R.drawable.filter_item_option_normal_shape
                })
            }
            i++
        }

        // startDateTextView
        startDateTextView?.text = model.startDate?.toStringOfYMDPattern() ?: LanguagesHelper.searchStartDate
        startDateTextView?.setTextColor(
            if (model.startDate != null) {
                Color.BLACK
            } else {
                resources.getColor(R.color.filter_item_custom_date_placeholder_color)
            }
        )
        // endDateTextView
        endDateTextView?.text = model.endDate?.toStringOfYMDPattern() ?: LanguagesHelper.searchEndDate
        endDateTextView?.setTextColor(
            if (model.endDate == null) {
                resources.getColor(R.color.filter_item_custom_date_placeholder_color)
            } else {
                Color.BLACK
            }
        )
    }

    fun bindSelectDate(handel: (isStartDate: Boolean) -> Unit) {
        selectDateHandle = handel
    }

    private fun optionClickEvent(index: Int) {
        model?.emptySelectedOptions()
        // Clears all selections first, so at most one option ends up selected, then sets this
        // option to the opposite of the flag read after the clear; setModel then redraws every
        // option.
        model?.selectOption(index, !(model?.optionList?.get(index)?.isSelected ?: false))
        model?.let { setModel(it) }
    }

    private fun customDateClickEvent(isStartDate: Boolean) {
        // The handler runs before the model changes, so it sees the selection as it was before the
        // tap.
        selectDateHandle?.invoke(isStartDate)
        model?.emptySelectedOptions()
        // A date tap makes the option at index 14 the single selected one, the same way a preset
        // tap selects its own index.
        model?.selectOption(14, !(model?.optionList?.get(14)?.isSelected ?: false))
        model?.let { setModel(it) }
    }

    private fun getPxi(value: Float): Int {
        return DeviceHelper.getPixel(context, value)
    }
}
