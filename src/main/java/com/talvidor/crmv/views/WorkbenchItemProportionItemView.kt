package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel

/** One cell of a statistics region: the count, its title and the proportion with an up or down arrow. */
class WorkbenchItemProportionItemView : RelativeLayout {
    private var numberTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var subtitleTextView: TextView? = null
    private var selectHandle: ((WorkbenchItemProportionModel.ItemModel) -> Unit)? = null

    var model: WorkbenchItemProportionModel.ItemModel? = null
        set(value) {
            field = value
            value ?: return
            numberTextView?.text = value.number
            titleTextView?.text = value.title
            subtitleTextView?.text = if (value.subtitle.isEmpty()) "" else (if (value.isUp) "↑" else "↓") + value.subtitle
            subtitleTextView?.setTextColor(if (value.isUp) Color.RED else Color.rgb(0, 150, 80))
        }

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_proportion_item_view, this)
        numberTextView = findViewById(R.id.number_text_view)
        titleTextView = findViewById(R.id.title_text_view)
        subtitleTextView = findViewById(R.id.subtitle_text_view)
        setOnClickListener { model?.let { selectHandle?.invoke(it) } }
    }

    fun bindSelect(handle: (WorkbenchItemProportionModel.ItemModel) -> Unit) {
        selectHandle = handle
    }
}
