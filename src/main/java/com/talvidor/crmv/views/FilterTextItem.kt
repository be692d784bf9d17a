/*
 * Shows one text filter row: a title and the current value from a FilterItemTextModel. A tap on
 * the value passes the bound model to the handler set by bindInputText. setModel must run first,
 * or the tap does nothing.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.FilterItemTextModel

class FilterTextItem : RelativeLayout {
    private var titleTextView: TextView? = null
    private var valueTextView: TextView? = null
    private var model: FilterItemTextModel? = null
    private var inputTextHandler: ((FilterItemTextModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_text_item, this)
        titleTextView = findViewById(R.id.title_text_view)
        valueTextView = findViewById(R.id.value_text_view)
        // The handler receives the same model object held here. The row text changes only when
        // setModel is called again.
        valueTextView?.setOnClickListener {
            model?.let {
                inputTextHandler?.invoke(it)
            }
        }
    }

    /**
     * Can be called again to show an updated value; each call replaces the stored model.
     */
    fun setModel(model: FilterItemTextModel) {
        this.model = model
        titleTextView?.text = model.title
        // The title also serves as the hint, which shows while valueText is empty.
        valueTextView?.hint = model.title
        valueTextView?.text = model.valueText
    }

    fun bindInputText(handler: (FilterItemTextModel) -> Unit) {
        this.inputTextHandler = handler
    }

}
