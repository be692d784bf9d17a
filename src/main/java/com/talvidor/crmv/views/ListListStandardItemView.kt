package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.viewModels.ListListItemModel

/**
 * Row of the "standard" list style: the first field as title and the other fields one a line
 * below it, with the check box in pick mode and the row colour when a rule gives one.
 */
class ListListStandardItemView : LinearLayout {
    private var checkLayout: View? = null
    private var checkImageView: ImageView? = null
    private var moduleImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var contentTextView: TextView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_list_standard_item_view, this)
        checkLayout = findViewById(R.id.check_layout)
        checkImageView = findViewById(R.id.check_image_view)
        moduleImageView = findViewById(R.id.module_image_view)
        titleTextView = findViewById(R.id.title_text_view)
        contentTextView = findViewById(R.id.content_text_view)
    }

    fun setModel(model: ListListItemModel) {
        checkLayout?.visibility = if (model.isCheck) View.VISIBLE else View.GONE
        checkImageView?.setImageResource(if (model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
        moduleImageView?.visibility = if (model.isLogoHidden) View.GONE else View.VISIBLE
        if (model.imageUrl.isNotEmpty()) {
            Glide.with(context).load(model.imageUrl).placeholder(R.mipmap.default_image).into(moduleImageView)
        } else {
            moduleImageView?.let { Glide.clear(it) }
            moduleImageView?.setImageResource(ModuleHelper.getModuleIcon(model.moduleId))
        }
        titleTextView?.text = model.firstVal
        contentTextView?.text = listOf(model.secondVal, model.thirdVal, model.fourthVal, model.fifthVal).filter { it.isNotEmpty() }.joinToString("\n")
        titleTextView?.setTextColor(if (model.rowColor != 0) model.rowColor else Color.BLACK)
        contentTextView?.setTextColor(if (model.rowColor != 0) model.rowColor else Color.GRAY)
    }
}
