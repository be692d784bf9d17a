/*
 * Renders the attendance header: a title, a subtitle and either a right-hand text or a clickable
 * right-hand area, chosen by the model's isStatistics flag. initLayout inflates the layout once
 * and wires the right area's click to whichever handler bindRight last stored. Because of this,
 * bindRight may be called before or after setModel.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.WorkAttendanceNormalHeaderModel

class WorkAttendanceNormalHeaderView : RelativeLayout {

    private var avatarImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var subtitleView: TextView? = null
    private var rightTextView: TextView? = null

    private var rightLayout: LinearLayout? = null

    private var rightHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.work_attendance_normal_header_view, this)

        this.avatarImageView = this.findViewById<View>(R.id.avatar_image_view) as? ImageView
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.subtitleView = this.findViewById<View>(R.id.subtitle_text_view) as? TextView
        this.rightTextView = this.findViewById<View>(R.id.right_text_view) as? TextView

        this.rightLayout = this.findViewById<View>(R.id.right_layout) as? LinearLayout
        // The handler is looked up at click time. A click before bindRight does nothing, and
        // rebinding replaces the handler without resetting the listener.
        this.rightLayout?.setOnClickListener { this.rightHandle?.invoke() }

        val calendarButton = this.findViewById<View>(R.id.calendar_text_view) as? TextView
        // The calendar label text is set from LanguagesHelper, replacing whatever text the layout
        // gave it.
        calendarButton?.text = LanguagesHelper.uiWorkAttendanceClockInCalendar
    }

    fun setModel(model: WorkAttendanceNormalHeaderModel) {
        this.titleTextView?.text = model.title
        this.subtitleView?.text = model.subtitle
        this.rightTextView?.text = model.rightText

        // Exactly one of the two right-side views is shown. When isStatistics is true, the
        // clickable layout is shown and the text is hidden; when it is false, the reverse happens.
        this.rightTextView?.visibility = if (model.isStatistics) View.GONE else View.VISIBLE
        this.rightLayout?.visibility = if (model.isStatistics) View.VISIBLE else View.GONE
    }

    fun bindRight(handle: () -> Unit) {
        this.rightHandle = handle
    }
}
