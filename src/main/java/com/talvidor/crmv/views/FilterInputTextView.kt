/*
 * Provides an overlay for editing one text filter. showView binds a FilterItemTextModel, fills the
 * search field from its valueText and raises the keyboard, and hideView undoes that. For a model
 * whose moduleId is "employee", typing sends each new keyword to the search handler, and
 * setEmployeeList fills a list of names to pick from. Pressing the editor action or picking a name
 * writes the result into the bound model, passes it to the input-done handler and hides the
 * overlay. The cancel text and the bottom view hide the overlay without calling that handler.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FilterItemTextModel

import org.json.JSONObject

class FilterInputTextView : RelativeLayout {

    private var searchEditText: EditText? = null
    private var clearImageView: ImageView? = null
    private var employeeScrollView: ScrollView? = null
    private var employeeLayout: LinearLayout? = null
    private var model: FilterItemTextModel? = null
    /**
     * Receives the model after the editor action or an employee pick has written it, just before
     * the overlay hides.
     */
    private var inputDoneHandler: ((FilterItemTextModel) -> Unit)? = null
    /**
     * Receives the field text for employee filters, and only when that text differs from
     * searchKeyword.
     */
    private var searchEmployeeHandler: ((String) -> Unit)? = null
    private var employeeList: List<JSONObject> = emptyList()
    /**
     * Holds the last text passed to searchEmployeeHandler, so setting the same text again does not
     * repeat the search.
     */
    private var searchKeyword = ""

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.initLayout(context)
    }

    /**
     * Every constructor calls this, so the child views and all listeners are in place before any
     * public method runs.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.filter_input_text_view, this)
        this.searchEditText = findViewById(R.id.search_edit_text)
        this.clearImageView = findViewById(R.id.clear_image_view)
        this.employeeScrollView = findViewById(R.id.employee_scroll_view)
        this.employeeLayout = findViewById(R.id.employee_layout)

        val cancelTextView = findViewById<View>(R.id.cancel_text_view) as? TextView
        cancelTextView?.setOnClickListener {
            hideView()
        }
        cancelTextView?.text = LanguagesHelper.operationCancel

        val bottomView = findViewById<View>(R.id.bottom_view)
        bottomView?.setOnClickListener {
            hideView()
        }

        searchEditText?.addTextChangedListener(object :
                TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear icon follows the field: it is visible for any non-empty text and gone
                // when the text is empty, including after showView sets an empty valueText.
                clearImageView?.visibility = if (s != null && s.isNotEmpty()) View.VISIBLE else View.GONE
                if (this@FilterInputTextView.model?.moduleId == "employee" && searchKeyword != s.toString()) {
                    searchKeyword = s.toString()
                    searchEmployeeHandler?.invoke(s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Returns true for every editor action, even when no model is bound; in that case nothing
        // is stored and the overlay stays shown.
        searchEditText?.setOnEditorActionListener { v, actionId, event ->
            model?.let { m ->
                // an employee filter only keeps a value picked from the list
                val valueText = v.text.toString()
                if (m.moduleId == "employee") {
                    // Example: "Ann" was picked from the list and the field is then edited to
                    // "An", so both valueText and valueJSON are cleared. If the text is unchanged,
                    // the pick is kept.
                    if (m.valueText != valueText) {
                        m.valueText = ""
                        m.valueJSON = null
                    }
                } else {
                    // Other modules store the typed text as it is, including an empty string.
                    m.valueText = valueText
                }

                inputDoneHandler?.invoke(m)
                hideView()
            }
            return@setOnEditorActionListener true
        }

        clearImageView?.setOnClickListener {
            searchEditText?.setText("")
        }
    }

    fun showView(model: FilterItemTextModel) {
        this.model = model
        visibility = View.VISIBLE
        // Focus is requested before showSoftInput because the keyboard is shown for the focused
        // field.
        searchEditText?.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(searchEditText, 0)
        // The model is assigned first so the text watcher, which this setText fires, checks the
        // new moduleId. For employee filters, a valueText that differs from searchKeyword starts a
        // search.
        searchEditText?.setText(model.valueText)
        // Puts the cursor after the existing value.
        searchEditText?.setSelection(model.valueText.length)
    }

    /**
     * Rebuilds all rows on each call. An empty list leaves the area blank but still makes it
     * visible.
     */
    fun setEmployeeList(dataList: List<JSONObject>) {
        this.employeeList = dataList
        employeeLayout?.removeAllViews()
        for (i in dataList.indices) {
            val employee = dataList[i]
            val name = employee.parseString("name")
            val textView = TextView(context)
            textView.text = name
            textView.textSize = 15f
            textView.setTextColor(Color.BLACK)
            textView.gravity = Gravity.CENTER_VERTICAL
            // Each row is 50 dp high and indented 20 dp at the start.
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(50f))
            params.marginStart = getPxi(20f)
            employeeLayout?.addView(textView, params)

            // Separators go only between rows, so three employees give three rows and two 1 dp
            // lines.
            if (i != dataList.size - 1) {
                val lineView = View(context)
                lineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
                val lineParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(1f))
                lineParams.marginStart = getPxi(20f)
                employeeLayout?.addView(lineView, lineParams)
            }
            textView.setOnClickListener {
                // Stores both the name and the whole JSON object, so a later editor action with
                // unchanged text keeps this selection.
                model?.valueText = employee.parseString("name")
                model?.valueJSON = employee
                searchEditText?.setText(name)
                searchEditText?.setSelection(name.length)
                model?.let {
                    inputDoneHandler?.invoke(it)
                }
                hideView()
            }
        }
        employeeScrollView?.visibility = View.VISIBLE
    }

    fun bindInputDone(handler: (FilterItemTextModel) -> Unit) {
        this.inputDoneHandler = handler
    }

    fun bindSearchEmployee(handler: (String) -> Unit) {
        this.searchEmployeeHandler = handler
    }

    /**
     * Called by the cancel text, the bottom view, the editor action and employee picks. It drops
     * focus and the keyboard, then hides the overlay and the employee list.
     */
    private fun hideView() {
        searchEditText?.clearFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)
        visibility = View.GONE

        employeeScrollView?.visibility = View.GONE
    }

    /**
     * Converts dp to pixels through DeviceHelper.getPixel for the row and separator sizes.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
