/*
 * Renders a form section header with a top divider, a title label and an optional open/close icon,
 * all driven by a FormFieldViewModel. initLayout runs once from each constructor: it inflates the
 * layout, finds the child views and installs the icon's click listener. setModel stores the model
 * and updates the views from it. A later icon tap flips the model's splitterIsOpen flag, swaps the
 * icon and passes the model to the callback registered with bindOpen.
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
import com.talvidor.crmv.viewModels.FormFieldViewModel

class FormSplitterView : RelativeLayout {
    private var topSplitLineView: View? = null
    private var operationImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var model: FormFieldViewModel? = null
    /**
     * Set by bindOpen and called after every toggle with the model already flipped; while it is
     * null, a tap only changes the icon.
     */
    private var openHandle: ((FormFieldViewModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.form_splitter_view, this)
        this.topSplitLineView = findViewById(R.id.top_split_line_view)
        // The safe cast leaves the field null if the view is missing or has another type, and
        // every later use is null-safe, so the view simply stays blank.
        this.titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        this.operationImageView = findViewById<View>(R.id.operation_image_view) as? ImageView
        operationImageView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A tap before setModel has stored a model returns here and changes nothing.
                val model = this@FormSplitterView.model ?: return
                // This flips the flag on the caller's own model object, so the caller sees the new
                // state. For example, false becomes true, close_icon is shown, and the handler
                // receives the model with splitterIsOpen set to true.
                model.splitterIsOpen = !model.splitterIsOpen
                operationImageView?.setImageResource(if (model.splitterIsOpen) R.mipmap.close_icon else R.mipmap.open_icon)
                openHandle?.invoke(model)
            }
        })
    }

    fun setModel(model: FormFieldViewModel) {
        this.model = model
        // Index 0 is the first section, so its divider is hidden; every other index shows it.
        topSplitLineView?.visibility = if (model.index == 0) View.GONE else View.VISIBLE
        titleTextView?.text = model.fieldModel.label
        if (model.splitterOpenEnable) {
            operationImageView?.visibility = View.VISIBLE
            operationImageView?.setImageResource(if (model.splitterIsOpen) R.mipmap.close_icon else R.mipmap.open_icon)
        } else {
            // With the icon gone it cannot be tapped, so splitterIsOpen stays as the model already
            // had it.
            operationImageView?.visibility = View.GONE
        }
    }

    fun bindOpen(handle: (FormFieldViewModel) -> Unit) {
        this.openHandle = handle
    }
}
