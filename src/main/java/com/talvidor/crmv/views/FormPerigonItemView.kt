/*
 * Builds a grid tile holding an icon centred above a one-line "title(recordNumber)" label. Both
 * children are created in code, and their sizes come from the item size passed to the constructor.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.helper.PerigonHelper

class FormPerigonItemView : RelativeLayout {

    private var iconImageView: ImageView? = null
    private var titleTextView: TextView? = null

    /**
     * The XML constructor passes sizes of 0, which gives the icon zero width and height and the
     * title zero height.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initLayout(context, 0, 0)
    }
    constructor(context: Context, itemWidth: Int, itemHeight: Int) : super(context){
        initLayout(context, itemWidth, itemHeight)
    }

    private fun initLayout(context: Context, itemWidth: Int, itemHeight: Int) {
        LayoutInflater.from(context).inflate(R.layout.form_perigon_item_view, this)

        // Example: a 200 x 100 item gives a 60 x 60 icon at top 20 and a title 40 tall at top 60,
        // filling the bottom 40 percent.
        val iconWidth = (itemWidth * 0.3).toInt()
        val iconHeight = iconWidth
        val iconMarginTop = (itemHeight * 0.2).toInt()
        val titleHeight = (itemHeight * 0.4).toInt()
        val titleMarginTop = (itemHeight * 0.6).toInt()

        iconImageView = ImageView(context)
        val iconLayoutParams =
            LayoutParams(iconWidth, iconHeight)
        iconLayoutParams.topMargin = iconMarginTop
        iconLayoutParams.addRule(CENTER_HORIZONTAL)
        addView(iconImageView, iconLayoutParams)

        titleTextView = TextView(context)
        titleTextView?.textSize = 12f
        titleTextView?.setTextColor(Color.BLACK)
        titleTextView?.gravity = Gravity.CENTER

        val titleLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, titleHeight)
        titleLayoutParams.topMargin = titleMarginTop

        addView(titleTextView, titleLayoutParams)
    }

    fun setModel(model: PerigonItemModel) {
        // The icon resource is picked from the module id through PerigonHelper.
        iconImageView?.setImageResource(PerigonHelper.getPerigonIcon(model.moduleId))
        // Example: title "Leads" with recordNumber 12 shows "Leads(12)".
        titleTextView?.text = model.title + "(" + model.recordNumber + ")"
    }
}
