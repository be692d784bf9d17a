package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.talvidor.crmv.dataModels.PerigonItemModel

/**
 * The related-items panel (周边) of a form: a dimmed cover with a white block of items, four to a
 * row. Picking an item hands it to the bound handler; a tap on the cover closes the panel.
 */
class FormPerigonView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    private val itemsLayout = LinearLayout(context)
    private var selectItemHandle: ((PerigonItemModel) -> Unit)? = null

    init {
        visibility = View.GONE
        setBackgroundColor(0x80000000.toInt())
        setOnClickListener { visibility = View.GONE }
        itemsLayout.orientation = LinearLayout.VERTICAL
        itemsLayout.setBackgroundColor(Color.WHITE)
        itemsLayout.isClickable = true
        addView(itemsLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun bindSelectItem(handle: (PerigonItemModel) -> Unit) {
        selectItemHandle = handle
    }

    fun setModelList(modelList: List<PerigonItemModel>) {
        itemsLayout.removeAllViews()
        val itemWidth = resources.displayMetrics.widthPixels / 4
        modelList.chunked(4).forEach { rowModels ->
            val row = LinearLayout(context)
            rowModels.forEach { model ->
                val itemView = FormPerigonItemView(context, itemWidth, itemWidth)
                itemView.setModel(model)
                itemView.setOnClickListener { selectItemHandle?.invoke(model) }
                row.addView(itemView, LinearLayout.LayoutParams(itemWidth, itemWidth))
            }
            itemsLayout.addView(row)
        }
    }
}
