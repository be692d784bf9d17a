/*
 * The top bar of the attendance screen. It inflates its layout, fills the fixed labels from
 * LanguagesHelper and stamps the weekday and date once at construction. Taps on the back icon, the
 * right label, the location icon and the quick area go to four callbacks set by the bind methods.
 * The title and location text start empty and are filled later through setTitle and setLocation.
 * The date is taken only in initLayout, so it does not update if the view stays alive past
 * midnight.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateDay
import com.talvidor.crmv.extents.dateMonth
import com.talvidor.crmv.extents.dateWeekText
import com.talvidor.crmv.extents.dateYear
import com.talvidor.crmv.helper.LanguagesHelper

import java.util.Date

class SchedulingAttendanceHeaderView : RelativeLayout {

    private var backHandle: (() -> Unit)? = null
    private var rightHandle: (() -> Unit)? = null
    private var locationHandle: (() -> Unit)? = null
    private var quickHandle: (() -> Unit)? = null

    private var titleTextView: TextView? = null
    private var locationTextView: TextView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_header_view, this)

        findViewById<View>(R.id.back_image_view)?.let {
            it.setOnClickListener {
                // The handler is looked up on each tap, so a bind call made after inflation still
                // takes effect. With no handler bound, the tap is ignored.
                backHandle?.invoke()
            }
        }

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView

        (findViewById<View>(R.id.right_text_view) as? TextView)?.let {
            it.text = LanguagesHelper.uiSchedulingAttendanceClockInRecord
            it.setOnClickListener {
                rightHandle?.invoke()
            }
        }

        // A single Date instance feeds both the weekday and the date text, so the two always
        // describe the same moment.
        val currentDate = Date()

        // 星期
        (findViewById<View>(R.id.week_text_view) as? TextView)?.let {
            it.text = currentDate.dateWeekText()
        }

        // 日期
        (findViewById<View>(R.id.date_text_view) as? TextView)?.let {
            val year = currentDate.dateYear()
            val month = currentDate.dateMonth()
            val day = currentDate.dateDay()
            // The year, month and day numbers are passed as strings, and LanguagesHelper decides
            // their order and surrounding wording. For example, year 2024, month 5 and day 3
            // arrive as "2024", "5" and "3".
            it.text = LanguagesHelper.uiAttendanceCurrentDate(
                year.toString(),
                month.toString(),
                day.toString()
            )
        }

        findViewById<View>(R.id.location_image_view)?.let {
            it.setOnClickListener {
                locationHandle?.invoke()
            }
        }

        locationTextView = findViewById<View>(R.id.location_text_view) as? TextView

        // The listener sits on the whole quick_layout, not only on its text, so taps anywhere in
        // that area count.
        findViewById<View>(R.id.quick_layout)?.let {
            it.setOnClickListener {
                quickHandle?.invoke()
            }
        }

        (findViewById<View>(R.id.quick_text_view) as? TextView)?.let {
            it.text = LanguagesHelper.uiSchedulingAttendanceMyScheduling
        }
    }

    /**
     * If the layout lacks title_text_view, the field is null and this call silently does nothing.
     * setLocation behaves the same way.
     */
    fun setTitle(title : String){
        titleTextView?.text = title
    }

    fun setLocation(location : String){
        locationTextView?.text = location
    }

    /**
     * Each bind method keeps a single handler and overwrites the one before it.
     */
    fun bindBack(handle: () -> Unit) {
        backHandle = handle
    }

    fun bindRight(handle: () -> Unit) {
        rightHandle = handle
    }

    fun bindLocation(handle: () -> Unit) {
        locationHandle = handle
    }

    fun bindQuick(handle: () -> Unit) {
        quickHandle = handle
    }

}
