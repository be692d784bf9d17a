/*
 * Shows the pending clock-in action for one timeline node together with the current location text,
 * and passes taps to handlers the caller supplies. setModel supplies only the title.
 * setLocationInfo supplies the location and picks one of three button backgrounds: in range,
 * outside but allowed, or not allowed. A clock-in tap reaches its handler only after both have
 * been called and the location permits it. The view fetches no location itself; the refresh and
 * show-location taps are passed on without arguments, and the view displays only what
 * setLocationInfo passes in.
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
import com.talvidor.crmv.viewModels.WorkAttendanceClockInNodeModel

class WorkAttendanceClockInOperationItemView: RelativeLayout {

    private var model: WorkAttendanceClockInNodeModel? = null
    private var locationInfo: LocationInfo? = null
    private var topVerticalLineView: View? = null
    private var titleTextView: TextView? = null
    private var operationLayout: RelativeLayout? = null
    private var locationTextView: TextView? = null

    private var clockInHandle: ((WorkAttendanceClockInNodeModel) -> Unit)? = null
    private var refreshLocationHandle: (() -> Unit)? = null
    private var showLocationHandle: (() -> Unit)? = null

    constructor(context: Context): super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_attendance_clock_in_operation_item_view, this)

        topVerticalLineView = findViewById(R.id.top_vertical_line_view)
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        operationLayout = findViewById<View>(R.id.operation_layout) as? RelativeLayout
        locationTextView = findViewById<View>(R.id.location_text_view) as? TextView

        // Clocking in is only possible inside the range or when clocking in outside the office is allowed
        operationLayout?.setOnClickListener {
            // For example, with isInRange false and isAllowOutOffice true the handler runs, but
            // with both false the tap is silently ignored. A tap before setLocationInfo or
            // setModel is also ignored.
            if (model != null && locationInfo != null
                && (locationInfo!!.isInRange || locationInfo!!.isAllowOutOffice)) {
                clockInHandle?.invoke(model!!)
            }
        }

        // These views are kept only as locals because nothing but their listeners and fixed labels
        // is needed after setup.
        val refreshTextView = findViewById<View>(R.id.refresh_text_view) as? TextView
        refreshTextView?.text = LanguagesHelper.uiWorkAttendanceRefreshLocation
        refreshTextView?.setOnClickListener {
            refreshLocationHandle?.invoke()
        }

        val locationImageView = findViewById<View>(R.id.location_image_view) as? ImageView
        // The icon and the location text both lead to the same show-location handler, so either
        // can be tapped.
        locationImageView?.setOnClickListener {
            showLocationHandle?.invoke()
        }
        locationTextView?.setOnClickListener {
            showLocationHandle?.invoke()
        }

        val operationTextView = findViewById<View>(R.id.operation_text_view) as? TextView
        operationTextView?.text = LanguagesHelper.uiAttendanceClockIn
    }

    /**
     * Only the title changes here; the location text, button background and tap rule depend solely
     * on setLocationInfo.
     */
    fun setModel(model: WorkAttendanceClockInNodeModel) {
        this.model = model
        titleTextView?.text = model.title
    }

    fun setLocationInfo(info: LocationInfo) {
        locationInfo = info
        locationTextView?.text = info.locationDes
        // isInRange is checked first, so an in-range location gets the normal style even when
        // isAllowOutOffice is also true. The three backgrounds match the three tap outcomes in the
        // click listener.
        if (info.isInRange) {
            operationLayout?.background = resources.getDrawable(R.drawable.work_attendance_clock_in_operation_shape)
        } else if (info.isAllowOutOffice) {
            operationLayout?.background = resources.getDrawable(R.drawable.work_attendance_clock_in_outside_operation_shape)
        } else {
            operationLayout?.background = resources.getDrawable(R.drawable.work_attendance_clock_in_unenable_operation_shape)
        }
    }

    fun hideTopVerticalLine(isHidden: Boolean) {
        topVerticalLineView?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    fun bindClockIn(handle: (WorkAttendanceClockInNodeModel) -> Unit) {
        clockInHandle = handle
    }

    fun bindRefreshLocation(handle: () -> Unit) {
        refreshLocationHandle = handle
    }

    fun bindShowLocation(handle: () -> Unit) {
        showLocationHandle = handle
    }

    /**
     * An immutable snapshot of one location result; a new instance must be passed to
     * setLocationInfo for the display and tap rule to change.
     */
    data class LocationInfo(val locationDes: String,
                            val isInRange: Boolean,
                            val isAllowOutOffice: Boolean,)
 }
