package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R

/** Head of the record screen: back, title, operation menu, and the record's title and subtitle. */
class ShowRecordHeaderView : RelativeLayout {
    private var titleTextView: TextView? = null
    private var menuImageView: ImageView? = null
    private var recordTitleTextView: TextView? = null
    private var recordSubtitleTextView: TextView? = null
    private var backHandle: (() -> Unit)? = null
    private var menuHandle: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.show_record_header_view, this)
        titleTextView = findViewById(R.id.title_text_view)
        menuImageView = findViewById(R.id.menu_image_view)
        recordTitleTextView = findViewById(R.id.record_title_text_view)
        recordSubtitleTextView = findViewById(R.id.record_subtitle_text_view)
        findViewById<View>(R.id.back_image_view).setOnClickListener { backHandle?.invoke() }
        menuImageView?.setOnClickListener { menuHandle?.invoke() }
        showMenu(false)
    }

    fun setTitle(title: String) {
        titleTextView?.text = title
    }

    fun setRecordTitle(title: String, subtitle: String) {
        recordTitleTextView?.text = title
        recordSubtitleTextView?.text = subtitle
    }

    fun showMenu(isShow: Boolean) {
        menuImageView?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    fun bindBack(handle: () -> Unit) {
        backHandle = handle
    }

    fun bindMenu(handle: () -> Unit) {
        menuHandle = handle
    }
}
