/*
 * Shows one day's attendance and scheduling record as a date title followed by one row per shift.
 * setModel writes the title, clears the content layout and adds a
 * SchedulingAttendanceRecordShiftsView for each entry in shiftsList. It wires each row's remark
 * and location callbacks so they report the day model, that shift and the isShiftsOn flag. The
 * stored handlers are read only when a row fires, so bindFillInRemark and bindShowLocation may be
 * called before or after setModel.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.dateWeekText
import com.talvidor.crmv.extents.toStringOfYMDPattern
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.SchedulingAttendanceAtdModel
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsModel

/**
 * 考勤与排班记录表格View
 */
class SchedulingAttendanceRecordView : RelativeLayout {

    // UI
    // 日期标题
    private var titleTextView: TextView? = null
    // 班次内容
    private var contentLayout: LinearLayout? = null

    //Handle
    private var fillInRemarkHandle: ((atdModel: SchedulingAttendanceAtdModel,
                                      shiftsModel: SchedulingAttendanceShiftsModel,
                                      isShiftsOn: Boolean) -> Unit)? = null
    /**
     * Holds the handler for location requests from any row; while it is null, those requests are
     * ignored.
     */
    private var showLocationHandle: ((atdModel: SchedulingAttendanceAtdModel,
                                      shiftsModel: SchedulingAttendanceShiftsModel,
                                      isShiftsOn: Boolean) -> Unit)? = null

    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        // Passing this as the root attaches the inflated layout as a child of this view.
        LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_record_view, this)

        // The safe cast leaves the field null if the id is missing or the view has another type,
        // and every later update through the field then does nothing.
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        contentLayout = findViewById<View>(R.id.content_layout) as? LinearLayout
    }

    //
    // Common
    //
    fun setModel(model: SchedulingAttendanceAtdModel) {
        // The title is the formatted date and its weekday text, joined by one space.
        titleTextView?.text = "${model.date.toStringOfYMDPattern()} ${model.date.dateWeekText()}"

        // Clearing first makes a repeated setModel replace the rows instead of appending to them.
        contentLayout?.removeAllViews()
        model.shiftsList.forEach { shiftsModel ->
            val recordShiftsView = SchedulingAttendanceRecordShiftsView(context)
            recordShiftsView.setModel(shiftsModel)
            // The lambda captures this day's model and this shift, so the outer handler learns
            // which shift the row belongs to.
            recordShiftsView.bindFillInRemark { isShiftsOn ->
                fillInRemarkHandle?.invoke(model, shiftsModel, isShiftsOn)
            }
            recordShiftsView.bindShowLocation { isShiftsOn ->
                showLocationHandle?.invoke(model, shiftsModel, isShiftsOn)
            }

            // Rows appear in shiftsList order, and an empty list leaves the content area empty.
            contentLayout?.addView(recordShiftsView)
        }
    }

    fun bindFillInRemark(
        handle: (atdModel: SchedulingAttendanceAtdModel, shiftsModel: SchedulingAttendanceShiftsModel,
                 isShiftsOn: Boolean) -> Unit){
        // Only one handler is kept, and a later bind replaces the earlier one for every row.
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(
        handle: (atdModel: SchedulingAttendanceAtdModel, shiftsModel: SchedulingAttendanceShiftsModel,
                 isShiftsOn: Boolean) -> Unit){
        showLocationHandle = handle
    }

    //
    // Get
    //
    private fun getPxi(dpValue: Float) : Int = DeviceHelper.getPixel(context, dpValue)
}
