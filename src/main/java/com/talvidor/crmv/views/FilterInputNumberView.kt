/*
 * Lets the user type a minimum or maximum value for a numeric filter in an overlay, with the soft
 * keyboard shown. showView must run first: it stores the model, then shows the bound value, and
 * the text watcher relies on that stored model. While the user types, each change is written
 * straight into maxNum or minNum, depending on isMax. Cancel clears the side being edited. Confirm
 * clears both isMax and isMin and passes the model to the handler from bindInputDone; both buttons
 * then hide the view.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FilterItemNumberModel

class FilterInputNumberView : RelativeLayout {

    private var model: FilterItemNumberModel ?= null

    private var title: TextView ?= null
    private var numEditText: EditText ?= null

    private var inputDoneHandler: ((filterModel: FilterItemNumberModel) -> Unit) ?= null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_input_num_view, this)
        title = findViewById(R.id.title)
        numEditText = findViewById(R.id.number_edit_text)

        numEditText?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The check only applies when the field's dbType is java.lang.Integer; for example
                // "12a" or a lone "-" gives null from toIntOrNull and is rejected, while empty
                // text passes through.
                if (model!!.field?.parseString("dbType") == "java.lang.Integer" && s.toString().isNotEmpty() && s.toString().toIntOrNull() == null) {
                    Global.showMessage("请输入整数")
                    if (model!!.isMax) {
                        model!!.maxNum = ""
                        // Setting empty text here fires onTextChanged again with "", which takes
                        // the else branch and stores "" again.
                        numEditText?.setText(model!!.maxNum)
                    } else {
                        model!!.minNum = ""
                        numEditText?.setText(model!!.minNum)
                    }
                } else {
                    if (model!!.isMax) {
                        model!!.maxNum = s.toString()
                    } else {
                        model!!.minNum = s.toString()
                    }
                }


            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        val cancelView = findViewById<View>(R.id.cancle) as? TextView
        cancelView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                // If neither isMax nor isMin is set, nothing is cleared and the view just hides.
                if (model!!.isMax) {
                    model!!.maxNum = ""
                } else if (model!!.isMin) {
                    model!!.minNum = ""
                }
                hideView()
            }
        })
        cancelView?.text = LanguagesHelper.operationCancel
        findViewById<View>(R.id.sure)?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                // The flags are cleared before the handler runs, so the handler sees a model that
                // is no longer in an editing state.
                model!!.isMax = false
                model!!.isMin = false
                inputDoneHandler?.let { it(model!!) }
                hideView()
            }
        })
    }

    private fun hideView() {
        numEditText?.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Uses this view's window token, so it only works while the view is attached.
        imm?.hideSoftInputFromWindow(windowToken, 0)
        this.visibility = View.GONE
    }

    fun showView(model: FilterItemNumberModel) {
        // Must be set before setText below, because setText fires the text watcher, which reads
        // the model.
        this.model = model
        this.title?.text = model.title
        if (model.isMax) {
            numEditText?.hint = "请输入最大值"

        } else {
            numEditText?.hint = "请输入最小值"
        }
        this.visibility = View.VISIBLE
        if (model.isMax) {
            numEditText?.setText(model.maxNum)
            if (!model.maxNum.isNullOrEmpty()) {
                // Puts the cursor after the existing text so new input is appended.
                numEditText?.setSelection(model.maxNum!!.length)
            }
        } else {
            numEditText?.setText(model.minNum)
            if (!model.minNum.isNullOrEmpty()) {
                numEditText?.setSelection(model.minNum!!.length)
            }
        }

        numEditText?.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(numEditText, 0)
    }

    fun bindInputDone(handler: ((filterModel: FilterItemNumberModel) -> Unit)) {
        this.inputDoneHandler = handler
    }
}
