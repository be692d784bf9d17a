/*
 * Displays one attendance shift as a title plus two item rows, one for going to work and one for
 * going off work, and forwards taps on those rows to handlers set by the caller. setModel stores
 * the shift model, writes its name to the title and builds a separate item model for each row from
 * that same shift. The row callbacks wired in initLayout read the stored model and the bound
 * handler only at tap time, so handlers may be bound before or after setModel, while taps before
 * setModel do nothing.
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

class SchedulingAttendanceShiftsView: RelativeLayout
{
    constructor(context: Context): super(context)
    {
        this.initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    {
        this.initLayout(context)
    }

    private fun initLayout(context: Context)
    {
        LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_shifts_view, this)

        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.goToWorkView = this.findViewById<View>(R.id.go_to_work_view) as? SchedulingAttendanceShiftsItemView
        this.goOffWorkView = this.findViewById<View>(R.id.go_off_work_view) as? SchedulingAttendanceShiftsItemView

        // Every row action passes the whole shift model, not the row's item model, and adds a
        // Boolean naming the row: true for go-to-work, false for go-off-work; a null model or an
        // unbound handler turns the tap into a no-op.
        this.goToWorkView?.bindClockIn {
            this.model?.run { this@SchedulingAttendanceShiftsView.clockInHandle?.invoke(this, true) }
        }
        this.goToWorkView?.bindFillInRemark {
            this.model?.run { this@SchedulingAttendanceShiftsView.fillInRemarkHandle?.invoke(this, true) }
        }
        this.goToWorkView?.bindShowLocation {
            this.model?.run { this@SchedulingAttendanceShiftsView.showLocationHandle?.invoke(this, true) }
        }
        this.goOffWorkView?.bindClockIn {
            this.model?.run { this@SchedulingAttendanceShiftsView.clockInHandle?.invoke(this, false) }
        }
        this.goOffWorkView?.bindFillInRemark {
            this.model?.run { this@SchedulingAttendanceShiftsView.fillInRemarkHandle?.invoke(this, false) }
        }
        this.goOffWorkView?.bindShowLocation {
            this.model?.run { this@SchedulingAttendanceShiftsView.showLocationHandle?.invoke(this, false) }
        }
    }



    public fun setModel(model: SchedulingAttendanceShiftsModel)
    {
        this.model = model
        this.titleTextView?.text = model.shiftsName

        // Both item models wrap the same shift model; the flag true here and false below selects
        // the row, matching the flags sent to the handlers.
        val goToWorkModel = SchedulingAttendanceShiftsItemModel(model, true)
        this.goToWorkView?.setModel(goToWorkModel)

        val goOffWorkModel = SchedulingAttendanceShiftsItemModel(model, false)
        this.goOffWorkView?.setModel(goOffWorkModel)
    }
    public fun bindClockIn(handle: ((SchedulingAttendanceShiftsModel, Boolean)->Unit))
    {
        // Only one handler per action is kept, so binding again replaces the earlier one for both
        // rows.
        this.clockInHandle = handle
    }
    public fun bindFillInRemark(handle: ((SchedulingAttendanceShiftsModel, Boolean)->Unit))
    {
        this.fillInRemarkHandle = handle
    }
    public fun bindShowLocation(handle: ((SchedulingAttendanceShiftsModel, Boolean)->Unit))
    {
        this.showLocationHandle = handle
    }

    // Set only by setModel and null until then, which silences all six row actions.
    private var model: SchedulingAttendanceShiftsModel? = null

    private var titleTextView: TextView? = null
    private var goToWorkView: SchedulingAttendanceShiftsItemView? = null
    private var goOffWorkView: SchedulingAttendanceShiftsItemView? = null
    private var clockInHandle: ((SchedulingAttendanceShiftsModel, Boolean)->Unit)? = null
    private var fillInRemarkHandle: ((SchedulingAttendanceShiftsModel, Boolean)->Unit)? = null
    private var showLocationHandle: ((SchedulingAttendanceShiftsModel, Boolean)->Unit)? = null
}
