/*
 * Shows one row of a supplementary clock-in form with a title, a value line and a right-side
 * image, and reports taps on the row by its position. setModel fills the texts and stores the
 * index, and bindItemClick stores the tap handler. The tap listener reads both only when a tap
 * happens, so they may be set in either order.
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
import com.talvidor.crmv.viewModels.WorkAttendanceSupplementClockInItemModel

class WorkAttendanceSupplementClockInItemView: RelativeLayout {
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var rightImageView: ImageView? = null

    /**
     * Position passed back to the click handler; it stays 0 until setModel runs.
     */
    private var index = 0

    private var itemClickHandle:((index: Int)->Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_attendance_supplement_clock_in_item_view, this)

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        subtitleTextView = findViewById<View>(R.id.subtitle_text_view) as? TextView
        rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView

        findViewById<View>(R.id.content_layout)?.setOnClickListener {
            itemClickHandle?.invoke(index)
        }
    }

    fun setModel(model: WorkAttendanceSupplementClockInItemModel, index: Int) {
        this.index = index

        titleTextView?.text = model.title
        // A null valueText clears the subtitle, so a value left over from earlier content never
        // stays on screen.
        subtitleTextView?.text = model.valueText ?: ""
    }

    fun bindItemClick(handle: (index: Int)->Unit) {
        itemClickHandle = handle
        // The right image is made visible only on rows that get a handler; unbound rows keep
        // whatever visibility the layout gives it.
        rightImageView?.visibility = View.VISIBLE
    }
}
