/*
 * Renders one entry of a logistics timeline, with the entry's content as title, its time as
 * subtitle and a vertical connector line above it. For entries marked new, setModel hides that
 * connector with GONE, so the line takes no space.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SeeLogisticsItemModel

class SeeLogisticsItemView: RelativeLayout
{
    private var topVerticalLine: View? = null

    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null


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
        LayoutInflater.from(context).inflate(R.layout.see_logistics_item_view, this)

        this.topVerticalLine = this.findViewById(R.id.top_vertical_line_view)
        this.titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        this.subtitleTextView = this.findViewById<View>(R.id.subtitle_text_view) as? TextView
    }

    public fun setModel(model: SeeLogisticsItemModel)
    {
        // Both branches set visibility, so a view reused for another entry never keeps the
        // previous entry's line state.
        this.topVerticalLine?.visibility = if (model.isNew) View.GONE else View.VISIBLE
        this.titleTextView?.text = model.content
        this.subtitleTextView?.text = model.time
    }
}
