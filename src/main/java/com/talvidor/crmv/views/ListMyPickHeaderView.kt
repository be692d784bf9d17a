package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ModuleHelper

/**
 * 我的领单 header: the install task and repair task tabs, each with its total. Picking the other
 * tab reports its module id.
 */
class ListMyPickHeaderView : LinearLayout {
    private val taskIds = listOf("install_task", "repair_task")
    private val taskTitles = listOf("安装任务", "维修任务")
    private val totals = intArrayOf(0, 0)
    private val tabViews = mutableListOf<TextView>()
    private var selectedIndex = 0
    private var changeTaskHandle: ((String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        orientation = HORIZONTAL
        setBackgroundColor(Color.WHITE)
        for (index in taskIds.indices) {
            val tabTV = TextView(context)
            tabTV.gravity = Gravity.CENTER
            tabTV.textSize = 15f
            tabTV.setOnClickListener { selectTask(index) }
            addView(tabTV, LayoutParams(0, DeviceHelper.getPixel(context, 50f), 1f))
            tabViews.add(tabTV)
        }
        refreshTabs()
    }

    private fun refreshTabs() {
        tabViews.forEachIndexed { index, tabTV ->
            tabTV.text = "${taskTitles[index]}(${totals[index]})"
            tabTV.setTextColor(if (index == selectedIndex) resources.getColor(R.color.show_record_relevant_title_selected_color) else Color.BLACK)
        }
    }

    private fun selectTask(index: Int) {
        if (index == selectedIndex) return
        selectedIndex = index
        refreshTabs()
        changeTaskHandle?.invoke(taskIds[index])
    }

    fun bindChangeTask(handle: (String) -> Unit) {
        changeTaskHandle = handle
    }

    fun setTaskTitle(taskId: String, total: Int) {
        val index = taskIds.indexOf(ModuleHelper.getUnderLineModuleId(taskId))
        if (index < 0) return
        totals[index] = total
        refreshTabs()
    }

    fun switchToRepairTask() {
        selectTask(1)
    }
}
