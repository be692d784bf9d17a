/*
 * Shows one plain workbench entry as a number and a title, and passes its model to a selection
 * handler when tapped. setModel stores the model and fills both texts, and bindSelect stores the
 * handler. The tap listener reads both only when it runs.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel

class WorkbenchItemPlainItemView: RelativeLayout {
    private var numberTextView: TextView? = null
    private var titleTextView: TextView? = null

    private var model: WorkbenchItemPlainModel.ItemModel? = null

    private var selectHandel:((model: WorkbenchItemPlainModel.ItemModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_plain_item_view, this)

        numberTextView = findViewById<View>(R.id.number_text_view) as? TextView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView

        // Taps do nothing until setModel has stored a model and a handler has been bound.
        findViewById<View>(R.id.on_click_view)?.setOnClickListener {
            val model = model
            if (model != null) {
                selectHandel?.invoke(model)
            }
        }
    }

    fun setModel(model: WorkbenchItemPlainModel.ItemModel) {
        this.model = model

        // The number is shown exactly as the model holds it; no formatting happens here.
        numberTextView?.text = model.number
        titleTextView?.text = model.title
    }

    fun bindSelect(handle: (model: WorkbenchItemPlainModel.ItemModel) -> Unit) {
        this.selectHandel = handle
    }
}
