package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.WorkbenchItemTitleModel

/** Title row of a workbench region: icon, title, and the refresh, more and filter buttons the model asks for. */
class WorkbenchItemTitleView : RelativeLayout {
    private var iconImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var filterTextView: TextView? = null
    private var refreshTextView: TextView? = null
    private var moreTextView: TextView? = null
    private var refreshHandle: (() -> Unit)? = null
    private var moreHandle: (() -> Unit)? = null
    private var filterHandle: (() -> Unit)? = null
    private var selectedFilter = false

    var model: WorkbenchItemTitleModel? = null
        set(value) {
            field = value
            value ?: return
            iconImageView?.setImageResource(value.icon)
            titleTextView?.text = value.title
            filterTextView?.text = value.filterTitle
            refreshTextView?.visibility = if (value.isRefresh) View.VISIBLE else View.GONE
            filterTextView?.visibility = if (value.isFilter) View.VISIBLE else View.GONE
            moreTextView?.visibility = if (value.isMore) View.VISIBLE else View.GONE
        }

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.workbench_item_title_view, this)
        iconImageView = findViewById(R.id.icon_image_view)
        titleTextView = findViewById(R.id.title_text_view)
        filterTextView = findViewById(R.id.filter_text_view)
        refreshTextView = findViewById(R.id.refresh_text_view)
        moreTextView = findViewById(R.id.more_text_view)
        refreshTextView?.setOnClickListener { refreshHandle?.invoke() }
        moreTextView?.setOnClickListener { moreHandle?.invoke() }
        // A tap toggles the filter state first, so the handler reads the new state.
        filterTextView?.setOnClickListener {
            setIsSelectedFilter(!selectedFilter)
            filterHandle?.invoke()
        }
    }

    fun isSelectedFilter() = selectedFilter

    fun setIsSelectedFilter(isSelected: Boolean) {
        selectedFilter = isSelected
        filterTextView?.setTextColor(if (isSelected) resources.getColor(R.color.colorPrimary) else Color.GRAY)
    }

    fun setFilter(title: String) {
        filterTextView?.text = title
    }

    fun bindRefresh(handle: () -> Unit) {
        refreshHandle = handle
    }

    fun bindMore(handle: () -> Unit) {
        moreHandle = handle
    }

    fun bindFilter(handle: () -> Unit) {
        filterHandle = handle
    }
}
