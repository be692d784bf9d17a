/*
 * Shows one message-list row: an icon, title, content, time and an unread-count badge. initLayout
 * inflates the layout once and caches the child views. setModel then copies the
 * GGMessageListItemModel fields into them. The badge shows only for a positive count.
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
import com.talvidor.crmv.viewModels.GGMessageListItemModel

class GGMessageListItemView : RelativeLayout {
    private var topSplitLineView: View? = null
    private var leftImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var splitLineView: View? = null
    private var bottomSplitLineView: View? = null
    private var numView: TextView? = null
    private var contentTextView: TextView? = null
    private var timeView: TextView? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.gg_message_list_item_view, this)
        this.topSplitLineView = findViewById(R.id.top_split_line_view)
        // Safe casts keep these fields null rather than throwing when the found view is not of the
        // expected type.
        this.leftImageView = findViewById<View>(R.id.left_image_view) as? ImageView
        this.titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        this.splitLineView = findViewById(R.id.split_line_view)
        this.bottomSplitLineView = findViewById(R.id.bottom_split_line_view)
        this.numView = findViewById(R.id.unread_msg_number)
        this.contentTextView = findViewById(R.id.content_text_view)
        this.timeView = findViewById(R.id.time_text_view)
    }

    /**
     * Every displayed field is overwritten and the badge visibility is set in both branches, so a
     * row reused for another model keeps nothing from the previous one.
     */
    fun setModel(model: GGMessageListItemModel) {
        // model.icon is used as a drawable resource id.
        this.leftImageView?.setImageResource(model.icon)
        this.titleTextView?.text = model.title
        this.contentTextView?.text = model.content
        this.timeView?.text = model.time
        // Zero or negative counts hide the badge. For example, 0 sets it to GONE, while 3 shows
        // the text "3".
        if (model.badgeNum <= 0) {
            this.numView?.visibility = View.GONE
        } else {
            this.numView?.text = model.badgeNum.toString()
            this.numView?.visibility = View.VISIBLE
        }
    }
}
