/*
 * Shows a bar of three tappable text views for an employee track screen: a date, a report-location
 * action and a details-list action. The two action labels come from LanguagesHelper at
 * construction, and the date text is set later through setDateTitle. Each click calls a handler
 * field that the bind methods fill and that is read at click time, so a handler not yet bound
 * makes its tap do nothing.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

/** 员工轨迹业务视图. */
class EmpLocusOperationView : RelativeLayout {
    private var dateTextView: TextView? = null

    private var reportLocationHandle: (() -> Unit)? = null
    private var selectDateHandle: (() -> Unit)? = null
    private var lookDetailsHandle: (() -> Unit)? = null


    constructor(context: Context)
            : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        this.initLayout(context)
    }


    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Inflates with this view as root; the lookups below use as?, so a missing view becomes
        // null and its setup is skipped.
        inflater.inflate(R.layout.emp_locus_operation_view, this)

        // 日期.
        this.dateTextView = findViewById<View>(R.id.date_text_view) as? TextView
        // The date label acts as a button, asking the host to pick a date rather than changing the
        // text itself.
        this.dateTextView?.setOnClickListener { this.selectDateHandle?.invoke() }

        // 上报位置.
        val reportTextView = findViewById<View>(R.id.report_text_view) as? TextView
        reportTextView?.text = LanguagesHelper.uiEmpLocusUploadLocation
        reportTextView?.setOnClickListener { this.reportLocationHandle?.invoke() }

        // 查看详情.
        val detailsTextView = findViewById<View>(R.id.details_text_view) as? TextView
        detailsTextView?.text = LanguagesHelper.uiEmpLocusDetailsList
        detailsTextView?.setOnClickListener { this.lookDetailsHandle?.invoke() }
    }

    //region Help Setup

    /** 设置日期标题. */
    fun setDateTitle(title: String) {
        this.dateTextView?.text = title
    }


    /** 绑定上报位置. */
    fun bindReportLocation(handle: () -> Unit) {
        this.reportLocationHandle = handle
    }

    /** 绑定选择日期. */
    fun bindSelectDate(handle: () -> Unit) {
        this.selectDateHandle = handle
    }

    /** 绑定查看详情. */
    fun bindLookDetails(handle: () -> Unit) {
        this.lookDetailsHandle = handle
    }
    //endregion
}
