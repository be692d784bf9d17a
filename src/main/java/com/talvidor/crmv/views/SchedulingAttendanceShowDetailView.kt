/*
 * Shows the clock-in details of one attendance record: clock-in time, clock-in location and
 * attendance location, each beside a title label. The labels get their text once from
 * LanguagesHelper when the layout is inflated. setModel only rewrites the three value fields and
 * can be called again to show another record.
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
import com.talvidor.crmv.viewModels.SchedulingAttendanceLocationDetailModel

class SchedulingAttendanceShowDetailView: RelativeLayout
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
        LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_show_detail_view, this)

        this.clockInTimeTextView = this.findViewById<View>(R.id.clock_in_time_text_view) as? TextView
        this.clockInLocationTextView = this.findViewById<View>(R.id.clock_in_location_text_view) as? TextView
        this.atdLocationTextView = this.findViewById<View>(R.id.atd_location_text_view) as? TextView
        (findViewById<View>(R.id.clock_in_time_title_text_view) as? TextView)?.text = LanguagesHelper.uiSchedulingAttendanceClockInTimeText
        (findViewById<View>(R.id.clock_in_location_title_text_view) as? TextView)?.text = LanguagesHelper.uiSchedulingAttendanceClockInLocation
        (findViewById<View>(R.id.atd_location_title_text_view) as? TextView)?.text = LanguagesHelper.uiSchedulingAttendanceAtdLocation
    }

    // Nothing is cleared first; each call simply replaces all three texts with the model's values.
    public fun setModel(model: SchedulingAttendanceLocationDetailModel)
    {
        this.clockInTimeTextView?.text = model.clockInTime
        this.clockInLocationTextView?.text = model.clockInLocation
        this.atdLocationTextView?.text = model.atdLocation
    }

    private var clockInTimeTextView: TextView? = null
    private var clockInLocationTextView: TextView? = null
    private var atdLocationTextView: TextView? = null
}
