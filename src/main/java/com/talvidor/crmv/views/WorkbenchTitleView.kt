package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

/** 工作台标题: tab 0 shows the work regions, tab 1 the charts. Tapping the other tab selects it and reports its index. */
class WorkbenchTitleView : LinearLayout {
    var selectedIndex = 0
        private set
    private var changeHandle: ((Int) -> Unit)? = null
    private val tabs: List<TextView> = listOf("工作台", "图表").mapIndexed { index, title ->
        TextView(context).apply {
            text = title
            textSize = 17f
            gravity = Gravity.CENTER
            setOnClickListener { if (selectedIndex != index) { selectedIndex = index; refreshTabs(); changeHandle?.invoke(index) } }
        }
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        setBackgroundColor(Color.WHITE)
        tabs.forEach { addView(it, LayoutParams(0, DeviceHelper.getPixel(context, 44f), 1f)) }
        refreshTabs()
    }

    private fun refreshTabs() {
        tabs.forEachIndexed { index, tab -> tab.setTextColor(if (index == selectedIndex) resources.getColor(R.color.colorPrimary) else Color.GRAY) }
    }

    fun bindChange(handle: (Int) -> Unit) {
        changeHandle = handle
    }
}
