/*
 * Renders one clock-in record in a work attendance timeline and passes taps on its supplement and
 * update-clock-in actions to handlers the caller supplies. The child views are inflated and looked
 * up once at construction, and the labels of both action views are set then too. setModel then
 * stores the record and shows or hides each optional row from its fields. The click listeners read
 * the stored model and handlers only when tapped, so setModel and the bind calls may come in any
 * order, and a tap before setModel does nothing.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel

class WorkAttendanceClockInNodeItemView: RelativeLayout {

    /**
     * Stays null until setModel is called; both click listeners do nothing while it is null.
     */
    private var model: WorkAttendanceClockInNodeModel? = null
    private var topVerticalLineView: View? = null
    private var titleTextView: TextView? = null
    private var timeTextView: TextView? = null
    private var stateTextView: TextView? = null
    private var supplementTextView: TextView? = null
    private var updateClockInTextView: TextView? = null
    private var outsideOfficeTextView: TextView? = null
    private var locationTextView: TextView? = null
    private var remarkTextView: TextView? = null

    /**
     * Handlers are looked up at tap time, so a later bind call replaces the earlier handler, and
     * an unbound action simply ignores taps.
     */
    private var supplementClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null
    private var updateClockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null

    constructor(context: Context): super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initLayout(context)
    }

    /**
     * Both constructors route here. Each lookup uses as?, so a view that is missing or of another
     * type leaves its field null, and every later ?. access on it is skipped.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_attendance_clock_in_node_item_view, this)

        topVerticalLineView = findViewById(R.id.top_vertical_line_view)
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        timeTextView = findViewById<View>(R.id.time_text_view) as? TextView
        stateTextView = findViewById<View>(R.id.state_text_view) as? TextView
        supplementTextView = findViewById<View>(R.id.supplement_text_view) as? TextView
        updateClockInTextView = findViewById<View>(R.id.update_clock_in_text_view) as? TextView
        outsideOfficeTextView = findViewById<View>(R.id.outside_office_text_view) as? TextView
        locationTextView = findViewById<View>(R.id.location_text_view) as? TextView
        remarkTextView = findViewById<View>(R.id.remark_text_view) as? TextView

        supplementTextView?.setOnClickListener {
            model?.let {
                supplementClockInHandle?.invoke(it)
            }
        }
        updateClockInTextView?.setOnClickListener {
            model?.let {
                updateClockInHandle?.invoke(it)
            }
        }

        // These labels are set only here; setModel never changes them.
        supplementTextView?.text = LanguagesHelper.uiWorkAttendanceApplySupplement
        updateClockInTextView?.text = LanguagesHelper.uiWorkAttendanceUpdateClockIn
    }

    /**
     * Every optional row is set to either VISIBLE or GONE on each call, so calling this again with
     * another record leaves nothing from the previous record showing.
     */
    fun setModel(model: WorkAttendanceClockInNodeModel) {
        this.model = model

        titleTextView?.text = model.title

        if (model.clockInTime.isNotEmpty()) {
            timeTextView?.visibility = View.VISIBLE
            timeTextView?.text = model.clockInTime
        } else {
            timeTextView?.visibility = View.GONE
        }

        // Only the four problem or pending states get a label; for example, a NORMAL record shows
        // no state text at all.
        if (model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.LATE
            || model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.LEAVE_EARLY
            || model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.LACK
            || model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.APPLYING) {
            stateTextView?.visibility = View.VISIBLE
            stateTextView?.text = model.getClockInStateText()
        } else {
            stateTextView?.visibility = View.GONE
        }

        // One label view serves both kinds of record, and its text is picked by atdType.
        if (model.atdType == WorkAttendanceClockInNodeModel.AtdType.OUTSIDE_OFFICE
            || model.atdType == WorkAttendanceClockInNodeModel.AtdType.SUPPLEMENT) {
            outsideOfficeTextView?.visibility = View.VISIBLE
            outsideOfficeTextView?.text = if (model.atdType == WorkAttendanceClockInNodeModel.AtdType.SUPPLEMENT) {
                LanguagesHelper.uiWorkAttendanceSupplement
            } else {
                LanguagesHelper.uiWorkAttendanceGoOutToWorkClockIn
            }
        } else {
            outsideOfficeTextView?.visibility = View.GONE
        }

        // A supplement can be applied for on late, early-leave or missing clock-ins that are not supplements already
        if (model.isEnableSupplement && model.atdType != WorkAttendanceClockInNodeModel.AtdType.SUPPLEMENT
            && (model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.LATE
            || model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.LEAVE_EARLY
            || model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.LACK)) {
            // APPLYING is left out, so the button disappears once an application is pending. For
            // example, a LATE record with OUTSIDE_OFFICE type and isEnableSupplement true shows
            // it, while the same record with SUPPLEMENT type hides it.
            supplementTextView?.visibility = View.VISIBLE
        } else {
            supplementTextView?.visibility = View.GONE
        }

        // Only the last node offers an update, and only when it is NORMAL or LEAVE_EARLY. A LATE
        // last node hides it, and isEnableSupplement plays no part here.
        updateClockInTextView?.visibility = if (model.isLastNode
            && (model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.NORMAL
                    || model.clockInState == WorkAttendanceClockInNodeModel.ClockInState.LEAVE_EARLY)
        ) View.VISIBLE else View.GONE

        // An empty description or remark hides its row instead of showing a blank line.
        if (model.locationDescription.isNotEmpty()) {
            locationTextView?.visibility = View.VISIBLE
            locationTextView?.text = model.locationDescription
        } else {
            locationTextView?.visibility = View.GONE
        }

        if (model.remark.isNotEmpty()) {
            remarkTextView?.visibility = View.VISIBLE
            remarkTextView?.text = model.remark
        } else {
            remarkTextView?.visibility = View.GONE
        }
    }

    /**
     * Only the connector line above this item is affected; the rest of the layout is left as it
     * is.
     */
    fun hideTopVerticalLine(isHidden: Boolean) {
        topVerticalLineView?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    fun bindSupplementClockIn(handle: (WorkAttendanceClockInNodeModel) -> Unit) {
        supplementClockInHandle = handle
    }

    fun bindUpdateClockIn(handle: (WorkAttendanceClockInNodeModel) -> Unit) {
        updateClockInHandle = handle
    }
}
