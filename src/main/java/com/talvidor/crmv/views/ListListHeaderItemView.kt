/*
 * A summary header row that shows a total, a title and an icon. Either constructor inflates the
 * layout and looks up its three views. setTotalAndTitle then picks the money icon or the plain
 * total icon and fills in both texts.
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

class ListListHeaderItemView : RelativeLayout {
    private var totalImageView: ImageView? = null
    private var totalTextView: TextView? = null
    private var totalTitleTextView: TextView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.list_list_header_item_view, this)

        totalImageView = findViewById<View>(R.id.total_image_view) as? ImageView
        totalTextView = findViewById<View>(R.id.total_text_view) as? TextView
        totalTitleTextView = findViewById<View>(R.id.total_title_text_view) as? TextView
    }


    /**
     * isMoney only chooses the icon. The total is shown exactly as passed, so any number or
     * currency formatting has to be done before the call.
     */
    fun setTotalAndTitle(total: String, title: String, isMoney: Boolean) {
        if (isMoney) {
            totalImageView?.setImageResource(R.mipmap.list_summary_money)
        } else {
            totalImageView?.setImageResource(R.mipmap.list_summary_total)
        }

        totalTextView?.text = total
        totalTitleTextView?.text = title
    }
}
