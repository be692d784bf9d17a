/*
 * A two-tab bar that switches between clock-in (index 0) and statistics (index 1). Each tab's
 * layout has a click listener. A tap on the tab that is already selected is ignored. Otherwise the
 * listener records the new index, swaps the selected and normal icons and text colours of both
 * tabs, and then calls the bound switch handler with that index. The tab labels are set from
 * LanguagesHelper when the layout is inflated.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class WorkAttendanceTabBarView: RelativeLayout {
    private var clockInImageView: ImageView? = null
    private var clockInTextView: TextView? = null
    private var statisticsImageView: ImageView? = null
    private var statisticsTextView: TextView? = null

    /**
     * Starts at 0, so a first tap on the clock-in tab does nothing and only a tap on statistics
     * causes a switch.
     */
    private var currentSelectedIndex = 0

    private var tabBatSwitchHandle:((Int)->Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_attendance_tab_bar_view, this)

        // The listener is attached before the image and text views are looked up below. This works
        // because it only runs on a later tap, after initLayout has assigned them.
        findViewById<View>(R.id.clock_in_layout)?.setOnClickListener {
            if (currentSelectedIndex == 0) {
                return@setOnClickListener
            }

            currentSelectedIndex = 0
            clockInImageView?.setImageResource(R.mipmap.attendance_tabbar_clock_in_selected)
            clockInTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_selected_text_color))

            statisticsImageView?.setImageResource(R.mipmap.attendance_tabbar_statistics_normal)
            statisticsTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_normal_text_color))

            // The handler fires after the visuals change, so the bar already shows the new tab
            // when it runs. With no handler bound, the tab still switches visually.
            tabBatSwitchHandle?.invoke(currentSelectedIndex)
        }
        clockInImageView = findViewById<View>(R.id.clock_in_image_view) as? ImageView
        clockInTextView = findViewById<View>(R.id.clock_in_text_view) as? TextView

        findViewById<View>(R.id.statistics_layout)?.setOnClickListener {
            if (currentSelectedIndex == 1) {
                return@setOnClickListener
            }

            currentSelectedIndex = 1
            clockInImageView?.setImageResource(R.mipmap.attendance_tabbar_clock_in_normal)
            clockInTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_normal_text_color))

            statisticsImageView?.setImageResource(R.mipmap.attendance_tabbar_statistics_selected)
            statisticsTextView?.setTextColor(resources.getColor(R.color.work_attendance_tab_bar_selected_text_color))
            tabBatSwitchHandle?.invoke(currentSelectedIndex)
        }
        statisticsImageView = findViewById<View>(R.id.statistics_image_view) as? ImageView
        statisticsTextView = findViewById<View>(R.id.statistics_text_view) as? TextView

        clockInTextView?.text = LanguagesHelper.uiAttendanceClockIn
        statisticsTextView?.text = LanguagesHelper.uiAttendanceStatistics
    }

    fun bindTabBarSwitch(handle: (index: Int)->Unit) {
        tabBatSwitchHandle = handle
    }
}
