/*
 * A shift card that shows one SchedulingAttendanceShiftsModel as two item rows, go-to-work and
 * go-off-work. setModel builds a separate SchedulingAttendanceShiftsItemModel for each row from
 * the same shift, passing true for the go-to-work row and false for the go-off-work row. Each
 * row's taps are passed up to this view's handlers with that same Boolean, so the caller learns
 * which row was tapped. The layout must hold SchedulingAttendanceRecordShiftsItemView children
 * under these ids; otherwise the safe casts give null and that row is skipped.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsItemModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel

class SchedulingAttendanceRecordShiftsView : RelativeLayout {

    private var fillInRemarkHandle: ((Boolean) -> Unit)? = null
    private var showLocationHandle: ((Boolean) -> Unit)? = null

    private var titleTextView: TextView? = null
    private var goToWorkView: SchedulingAttendanceRecordShiftsItemView? = null
    private var goOffWorkView: SchedulingAttendanceRecordShiftsItemView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context)
            .inflate(R.layout.scheduling_attendance_record_shifts_view, this)

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView

        goToWorkView = findViewById<View>(R.id.go_to_work_view) as? SchedulingAttendanceRecordShiftsItemView
        // The child callbacks are bound once here and read fillInRemarkHandle only when tapped, so
        // a later bindFillInRemark on this view still reaches them.
        goToWorkView?.bindFillInRemark {
            fillInRemarkHandle?.invoke(true)
        }
        goToWorkView?.bindShowLocation {
            showLocationHandle?.invoke(true)
        }

        goOffWorkView =
            findViewById<View>(R.id.go_off_work_view) as? SchedulingAttendanceRecordShiftsItemView
        goOffWorkView?.bindFillInRemark {
            fillInRemarkHandle?.invoke(false)
        }
        goOffWorkView?.bindShowLocation {
            showLocationHandle?.invoke(false)
        }
    }

    fun setModel(model: SchedulingAttendanceShiftsModel) {
        titleTextView?.text = model.shiftsName

        // The same shift model is reused with a different Boolean per row: true here, false for
        // the go-off-work row below.
        val goToWorkModel = SchedulingAttendanceShiftsItemModel(model, true)
        goToWorkView?.setModel(goToWorkModel)

        val goOffWorkModel = SchedulingAttendanceShiftsItemModel(model, false)
        goOffWorkView?.setModel(goOffWorkModel)
    }

    /**
     * The handler receives true for a tap in the go-to-work row and false for the go-off-work row.
     * bindShowLocation uses the same convention.
     */
    fun bindFillInRemark(handle: (Boolean) -> Unit) {
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(handle: (Boolean) -> Unit) {
        showLocationHandle = handle
    }

}
