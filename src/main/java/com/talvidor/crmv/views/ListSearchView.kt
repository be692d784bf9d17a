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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.ListSearchItemModel

/**
 * Search panel of a list: the searchable fields as tabs and one input. The keyboard's search key
 * hands the chosen field, with the typed text, to the search handler; cancel or a tap below hides
 * the panel. Typing in an employee field asks the employee search handler.
 */
class ListSearchView : RelativeLayout {
    private var itemModelList: List<ListSearchItemModel> = listOf()
    private var selectedIndex = 0
    private var fieldLayout: LinearLayout? = null
    private var searchEditText: EditText? = null
    private var searchHandle: ((ListSearchItemModel) -> Unit)? = null
    private var cancelHandle: (() -> Unit)? = null
    private var searchEmployeeHandler: ((String, ViewGroup) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_search_view, this)
        fieldLayout = findViewById(R.id.field_layout)
        searchEditText = findViewById(R.id.search_edit_text)
        val cancelTextView = findViewById<TextView>(R.id.cancel_text_view)
        cancelTextView?.text = LanguagesHelper.operationCancel
        cancelTextView?.setOnClickListener { cancelEvent() }
        findViewById<View>(R.id.bottom_view)?.setOnClickListener { cancelEvent() }
        searchEditText?.setOnEditorActionListener { v, _, _ ->
            val model = itemModelList.getOrNull(selectedIndex)
            if (model != null) {
                model.valueText = v.text.toString()
                hideView()
                searchHandle?.invoke(model)
            }
            true
        }
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (itemModelList.getOrNull(selectedIndex)?.moduleId == "employee") searchEmployeeHandler?.invoke(s.toString(), this@ListSearchView)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun setItemModelList(modelList: List<ListSearchItemModel>, index: Int) {
        itemModelList = modelList
        selectedIndex = index
        fieldLayout?.removeAllViews()
        modelList.forEachIndexed { i, model ->
            val fieldTV = TextView(context)
            fieldTV.gravity = Gravity.CENTER
            fieldTV.textSize = 13f
            fieldTV.text = model.title
            fieldTV.setPadding(DeviceHelper.getPixel(context, 10f), 0, DeviceHelper.getPixel(context, 10f), 0)
            fieldTV.setOnClickListener { setItemModelList(itemModelList, i) }
            fieldTV.setTextColor(if (i == index) resources.getColor(R.color.show_record_relevant_title_selected_color) else Color.GRAY)
            fieldLayout?.addView(fieldTV, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
        val model = modelList.getOrNull(index)
        searchEditText?.hint = model?.title ?: ""
        searchEditText?.setText(model?.valueText ?: "")
    }

    fun showView() {
        visibility = View.VISIBLE
        searchEditText?.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(searchEditText, 0)
    }

    private fun hideView() {
        searchEditText?.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
        visibility = View.GONE
    }

    private fun cancelEvent() {
        hideView()
        cancelHandle?.invoke()
    }

    fun bindSearch(handle: (ListSearchItemModel) -> Unit) {
        searchHandle = handle
    }

    fun bindCancel(handle: () -> Unit) {
        cancelHandle = handle
    }

    fun bindSearchEmployee(handler: ((String, ViewGroup) -> Unit)?) {
        searchEmployeeHandler = handler
    }
}
