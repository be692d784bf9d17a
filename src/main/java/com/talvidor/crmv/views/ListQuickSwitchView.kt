package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

/**
 * Drop-down list of choices under the bar (quick switch of a list, the title's menu switch). A tap
 * on a choice selects it, hides the view and reports it; a tap below the choices hides the view
 * and reports cancel.
 */
class ListQuickSwitchView : RelativeLayout {
    /** One choice: its title, whether it is the selected one, and what it stands for. */
    class QuickSwitchModel(val title: String, var selected: Boolean, val value: Any?)

    var curSelectedIndex = 0
        private set
    private var modelList: List<QuickSwitchModel> = listOf()
    private var contentLayout: LinearLayout? = null
    private var didSelectItemHandle: ((QuickSwitchModel) -> Unit)? = null
    private var cancelHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_quick_switch_view, this)
        contentLayout = findViewById(R.id.content_layout)
        findViewById<View>(R.id.bottom_view)?.setOnClickListener {
            visibility = View.GONE
            cancelHandle?.invoke()
        }
    }

    fun setModelList(modelList: List<QuickSwitchModel>) {
        this.modelList = modelList
        curSelectedIndex = modelList.indexOfFirst { it.selected }.coerceAtLeast(0)
        refreshItems()
    }

    private fun refreshItems() {
        contentLayout?.removeAllViews()
        modelList.forEachIndexed { index, model ->
            val itemTV = TextView(context)
            itemTV.gravity = Gravity.CENTER_VERTICAL
            itemTV.textSize = 15f
            itemTV.setPadding(DeviceHelper.getPixel(context, 20f), 0, 0, 0)
            itemTV.setTextColor(if (model.selected) resources.getColor(R.color.show_record_relevant_title_selected_color) else Color.BLACK)
            itemTV.text = model.title
            itemTV.setOnClickListener { selectItem(index) }
            contentLayout?.addView(itemTV, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(context, 45f)))
        }
    }

    private fun selectItem(index: Int) {
        curSelectedIndex = index
        modelList.forEachIndexed { i, model -> model.selected = i == index }
        refreshItems()
        visibility = View.GONE
        didSelectItemHandle?.invoke(modelList[index])
    }

    fun bindDidSelectItem(handle: (QuickSwitchModel) -> Unit) {
        didSelectItemHandle = handle
    }

    fun bindCancel(handle: () -> Unit) {
        cancelHandle = handle
    }
}
