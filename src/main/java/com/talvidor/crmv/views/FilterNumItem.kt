/*
 * Shows one number-range filter row, with a title and min and max inputs bound to a
 * FilterItemNumberModel. Touching either input records on the model which bound is being edited,
 * through isMin and isMax, and passes the model to the handler set by bindInputNum.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.FilterItemNumberModel

class FilterNumItem : RelativeLayout {
    private var titleTextView: TextView? = null

    var minTextView: EditText? = null
    var maxTextView: EditText? = null
    var isMin = false
    var isMax = false
    var index: Int = -1
    private var model: FilterItemNumberModel? = null
    private var inputNumHandler: ((FilterItemNumberModel) -> Unit)? = null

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
        LayoutInflater.from(context).inflate(R.layout.filter_num_item, this)
        titleTextView = findViewById(R.id.title_text_view)

        minTextView = findViewById(R.id.minNumInput)
        // Runs on each touch event of the min input. Until setModel is called there is no model,
        // and the touch is ignored.
        minTextView?.setOnTouchListener { v, event ->
            model?.let {
                it.isMin = true
                it.isMax = false
                inputNumHandler?.invoke(it)
            }
            // Returning false lets the EditText still handle the touch, so it gains focus and
            // places the cursor as usual.
            return@setOnTouchListener false
        }

        maxTextView = findViewById(R.id.maxNumInput)
        // Works like the min input with the flags reversed, so after a touch exactly one of isMin
        // and isMax is true on the model.
        maxTextView?.setOnTouchListener { v, event ->
            model?.let {
                it.isMin = false
                it.isMax = true
                inputNumHandler?.invoke(it)
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Keeps the model for the touch listeners and fills the title and both inputs from it.
     */
    fun setModel(model: FilterItemNumberModel) {
        this.model = model
        titleTextView?.text = model.title
        minTextView?.setText(model.minNum)
        maxTextView?.setText(model.maxNum)
    }

    fun bindInputNum(handler: (FilterItemNumberModel) -> Unit) {
        this.inputNumHandler = handler
    }

}
