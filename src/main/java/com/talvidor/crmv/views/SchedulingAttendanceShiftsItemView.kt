/*
 * Shows one shift slot in one of two states: a clock-in button, or, once clocked in, the clock
 * time, the verification state, a map preview and remark controls. initLayout inflates the layout,
 * looks up the child views, sets their fixed labels and attaches click listeners that call stored
 * handlers. setModel only switches visibility and fills the texts that come from the model. The
 * bind methods store one handler each. Each listener reads its handler at click time, so the
 * binding order does not matter, and a click does nothing until a handler is bound.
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
import com.talvidor.crmv.viewModels.SchedulingAttendanceShiftsItemModel

/**
 * 班次item视图
 */
class SchedulingAttendanceShiftsItemView : RelativeLayout{

    // UI
    // 班次
    private var titleTextView: TextView? = null
    // 地图预览
    private var showLocationView: View? = null
    // 当天的打卡时间
    private var atdTimeTextView: TextView? = null
    // 打卡
    private var clockInTextView: TextView? = null
    // 打卡验证状态
    private var atdStateTextView: TextView? = null
    // 补填说明
    private var fillInRemarkTextView: TextView? = null
    // 说明状态
    private var remarkStateTextView: TextView? = null

    // Handle
    private var clockInHandle: (() -> Unit)? = null
    /**
     * Called when the fill-in remark text is clicked. That text is visible only after clock-in and
     * before a remark exists.
     */
    private var fillInRemarkHandle: (() -> Unit)? = null
    /**
     * Called when the map preview is clicked. The preview is visible only after clock-in.
     */
    private var showLocationHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_shifts_item_view, this)

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView

        showLocationView = findViewById(R.id.show_location_view)
        // The listener looks up the handler on each click rather than capturing it, so a handler
        // bound later still takes effect.
        showLocationView?.setOnClickListener { showLocationHandle?.invoke() }

        atdTimeTextView = findViewById<View>(R.id.atd_time_text_view) as? TextView

        clockInTextView = findViewById<View>(R.id.clock_in_text_view) as? TextView
        // Clock-in clicks go to clockInHandle, and the button is visible only while isDidAtd is
        // false.
        clockInTextView?.setOnClickListener { clockInHandle?.invoke() }

        atdStateTextView = findViewById<View>(R.id.atd_state_text_view) as? TextView

        fillInRemarkTextView = findViewById<View>(R.id.fill_in_remark_text_view) as? TextView
        fillInRemarkTextView?.setOnClickListener { fillInRemarkHandle?.invoke() }

        remarkStateTextView = findViewById<View>(R.id.remark_state_text_view) as? TextView

        // Languages
        clockInTextView?.text = LanguagesHelper.uiSchedulingAttendanceClockIn
        // These labels are set once here, and setModel never changes them, only their visibility.
        fillInRemarkTextView?.text = LanguagesHelper.uiSchedulingAttendanceFillInExplain
        remarkStateTextView?.text = LanguagesHelper.uiSchedulingAttendanceCompletedExplain
    }

    //
    // Common
    //
    fun setModel(model: SchedulingAttendanceShiftsItemModel) {
        titleTextView?.text = model.title

        // Clocked-in state: the button gives way to the location, time and state views. For
        // example, isDidAtd true with isDidRemark false shows the location, time, state and
        // fill-in remark views and hides the clock-in button and remark state.
        if (model.isDidAtd) {
            clockInTextView?.visibility = View.GONE

            showLocationView?.visibility = View.VISIBLE
            atdTimeTextView?.visibility = View.VISIBLE
            atdStateTextView?.visibility = View.VISIBLE

            atdTimeTextView?.text = model.atdTimeText
            atdStateTextView?.text = model.atdStateText

            // Exactly one of the two remark views is shown, chosen by whether a remark has been
            // filed.
            if (model.isDidRemark) {
                fillInRemarkTextView?.visibility = View.GONE
                remarkStateTextView?.visibility = View.VISIBLE
            } else {
                fillInRemarkTextView?.visibility = View.VISIBLE
                remarkStateTextView?.visibility = View.GONE
            }

        } else {
            // Not clocked in: only the title and the clock-in button stay visible.
            clockInTextView?.visibility = View.VISIBLE

            showLocationView?.visibility = View.GONE
            atdTimeTextView?.visibility = View.GONE
            atdStateTextView?.visibility = View.GONE
            // Both remark views are hidden here whatever isDidRemark holds, because this branch
            // never reads it.
            fillInRemarkTextView?.visibility = View.GONE
            remarkStateTextView?.visibility = View.GONE
        }
    }

    /**
     * A single slot, so binding again replaces the previous handler.
     */
    fun bindClockIn(handle: () -> Unit){
        clockInHandle = handle
    }

    fun bindFillInRemark(handle: () -> Unit){
        fillInRemarkHandle = handle
    }

    fun bindShowLocation(handle: () -> Unit){
        showLocationHandle = handle
    }
}
