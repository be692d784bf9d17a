package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * Title bar of the audit task screen: back, title, the related-items button (hidden until
 * openQuick(true)) and the operation menu on the right.
 */
class AuditTaskTitleView : RelativeLayout {
    private var titleTextView: TextView? = null
    private var quickLayout: View? = null
    private var backHandle: (() -> Unit)? = null
    private var quickHandle: (() -> Unit)? = null
    private var rightHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context) { initLayout(context) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { initLayout(context) }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.audit_task_title_view, this)
        titleTextView = findViewById(R.id.title_text_view)
        quickLayout = findViewById(R.id.quick_layout)
        findViewById<TextView>(R.id.back_text_view)?.text = LanguagesHelper.operationBack
        findViewById<View>(R.id.back_layout)?.setOnClickListener { backHandle?.invoke() }
        quickLayout?.setOnClickListener { quickHandle?.invoke() }
        findViewById<View>(R.id.right_layout)?.setOnClickListener { rightHandle?.invoke() }
    }

    fun setTitle(title: String) {
        titleTextView?.text = title
    }

    fun openQuick(isOpen: Boolean) {
        quickLayout?.visibility = if (isOpen) View.VISIBLE else View.GONE
    }

    fun bindBack(handle: () -> Unit) { backHandle = handle }

    fun bindQuick(handle: () -> Unit) { quickHandle = handle }

    fun bindRight(handle: () -> Unit) { rightHandle = handle }
}
