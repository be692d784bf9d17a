package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * 批量操作条: replaces the title while rows are being picked for a batch operation; shows the
 * operation with the picked count and reports cancel and confirm.
 */
class BatchOperationView : RelativeLayout {
    private var titleTextView: TextView? = null
    private var cancelHandle: (() -> Unit)? = null
    private var confirmHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.batch_operation_view, this)
        titleTextView = findViewById(R.id.title_text_view)
        val cancelTextView = findViewById<TextView>(R.id.cancel_text_view)
        cancelTextView?.text = LanguagesHelper.operationCancel
        cancelTextView?.setOnClickListener { cancelHandle?.invoke() }
        val confirmTextView = findViewById<TextView>(R.id.confirm_text_view)
        confirmTextView?.text = LanguagesHelper.operationConfirm
        confirmTextView?.setOnClickListener { confirmHandle?.invoke() }
    }

    fun setTitleText(text: String) {
        titleTextView?.text = text
    }

    fun bindCancel(handle: () -> Unit) {
        cancelHandle = handle
    }

    fun bindConfirm(handle: () -> Unit) {
        confirmHandle = handle
    }

    fun isBoundHandle(): Boolean = cancelHandle != null && confirmHandle != null
}
