package com.talvidor.crmv.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.PopupInputInfoModel

/** Popup asking for a few values (e.g. the apply reason) before an operation is submitted. */
class PopupInputInfoView(context: Context) : RelativeLayout(context) {
    private var model: PopupInputInfoModel? = null
    private val inputList = mutableListOf<EditText>()
    private var submitHandle: ((PopupInputInfoModel) -> Unit)? = null
    private val titleTextView: TextView
    private val contentLayout: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.popup_input_info_view, this)
        titleTextView = findViewById(R.id.title_text_view)
        contentLayout = findViewById(R.id.content_layout)
        val cancelTextView = findViewById<TextView>(R.id.cancel_text_view)
        cancelTextView.text = LanguagesHelper.operationCancel
        cancelTextView.setOnClickListener { visibility = View.GONE }
        val submitTextView = findViewById<TextView>(R.id.submit_text_view)
        submitTextView.text = LanguagesHelper.operationSubmit
        submitTextView.setOnClickListener {
            val model = model ?: return@setOnClickListener
            model.itemArray.forEachIndexed { index, item -> item.valueText = inputList[index].text.toString() }
            visibility = View.GONE
            submitHandle?.invoke(model)
        }
    }

    fun setModel(model: PopupInputInfoModel) {
        this.model = model
        titleTextView.text = model.title
        contentLayout.removeAllViews()
        inputList.clear()
        model.itemArray.forEach { item ->
            val itemTitleTextView = TextView(context)
            itemTitleTextView.text = item.title
            contentLayout.addView(itemTitleTextView)
            val editText = EditText(context)
            editText.hint = item.placeholder
            editText.setText(item.valueText)
            contentLayout.addView(editText)
            inputList.add(editText)
        }
    }

    fun bindSubmit(handle: (PopupInputInfoModel) -> Unit) {
        submitHandle = handle
    }
}
