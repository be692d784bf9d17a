/*
 * One row of a shift record, such as a go-to-work or go-off-work entry. It shows a title and a
 * time line, a location trigger, and either a fill-in-remark action or a completed marker.
 * setModel maps the model's flags onto text, colour and visibility. Taps on the location view and
 * the fill-in label go to callbacks set through the bind methods. Every branch in setModel writes
 * its properties both ways, so the same row can be given a new model without stale state.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsItemModel

class SchedulingAttendanceRecordShiftsItemView : RelativeLayout {

    private var fillInRemarkHandle: (() -> Unit)? = null
    private var showLocationHandle: (() -> Unit)? = null

    private var titleTextView: TextView? = null
    private var showLocationView: View? = null
    private var atdTimeTextView: TextView? = null
    private var fillInRemarkTextView: TextView? = null
    private var remarkStateTextView: TextView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_record_shifts_item_view, this)

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView

        showLocationView = findViewById<View>(R.id.show_location_view)
        showLocationView?.setOnClickListener {
            showLocationHandle?.invoke()
        }

        atdTimeTextView = findViewById<View>(R.id.atd_time_text_view) as? TextView

        fillInRemarkTextView = findViewById<View>(R.id.fill_in_remark_text_view) as? TextView
        fillInRemarkTextView?.setOnClickListener {
            fillInRemarkHandle?.invoke()
        }

        remarkStateTextView = findViewById<View>(R.id.remark_state_text_view) as? TextView

        // The static labels are set once here, and setModel only toggles whether these views are
        // visible.
        fillInRemarkTextView?.let{
            it.text = LanguagesHelper.uiSchedulingAttendanceFillInExplain
        }
        remarkStateTextView?.let{
            it.text = LanguagesHelper.uiSchedulingAttendanceCompletedExplain
        }
    }

    fun setModel(model: SchedulingAttendanceShiftsItemModel) {
        titleTextView?.text = model.title

        // When isDidAtd is false, the no-clock-in label replaces atdTimeText, whatever that field
        // holds.
        val atdTimeText = if (model.isDidAtd) {
            model.atdTimeText
        } else {
            LanguagesHelper.uiSchedulingAttendanceNoClockIn
        }
        // An empty atdStateText gives plain grey text. Any other value turns the text red and
        // appends it after a dash. For example, time "09:05" with state "S" shows "09:05-S". The
        // state is appended even to the no-clock-in label.
        if (model.atdStateText.isEmpty()) {
            // Colour is set on every call, so a row that was red turns grey again when given a
            // model without state text.
            atdTimeTextView?.setTextColor(Color.GRAY)
            atdTimeTextView?.text = atdTimeText
        } else {
            atdTimeTextView?.setTextColor(Color.RED)
            atdTimeTextView?.text = "$atdTimeText-${model.atdStateText}"
        }
        // The location trigger exists only for rows that have a clock-in; otherwise GONE removes
        // it from the layout.
        showLocationView?.visibility = if (model.isDidAtd) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // isDidRemark shows exactly one of the two views: the fill-in action while no remark
        // exists, and the completed marker after one does.
        fillInRemarkTextView?.visibility = if (model.isDidRemark) {
            View.GONE
        } else {
            View.VISIBLE
        }
        remarkStateTextView?.visibility = if (model.isDidRemark) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun bindFillInRemark(handle: () -> Unit) {
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(handle: () -> Unit) {
        showLocationHandle = handle
    }

}
