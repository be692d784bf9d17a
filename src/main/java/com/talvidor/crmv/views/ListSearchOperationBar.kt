/*
 * Provides a horizontal bar of four tappable sections (search, mark filter, switch and filter),
 * each made of a layout holding an icon and a label. Either constructor inflates the bar's layout
 * and wires a click listener onto each section layout. A click flips that section's selected flag,
 * highlights it while graying the other three, and then calls the handler given through the
 * matching bind method. Highlighting a section changes only the other sections' icons and colors,
 * not their selected flags. Only resetView clears all four flags, and it calls no handler.
 */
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
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * 列表搜索操作栏
 *
 */
class ListSearchOperationBar : RelativeLayout {
    //--------------------------------------------------------------------------
    // UI controls
    //--------------------------------------------------------------------------
    private var searchLayout: RelativeLayout? = null
    /**
     * Every view field stays null if its id is missing from the inflated layout or has another
     * type, so each use goes through a safe call and quietly does nothing.
     */
    private var searchImageView: ImageView? = null
    private var searchTextView: TextView? = null

    private var markfilterLayout: RelativeLayout? = null
    private var markfilterImageView: ImageView? = null
    private var markfilterTextView: TextView? = null

    private var switchLayout: RelativeLayout? = null
    private var switchImageView: ImageView? = null
    private var switchTextView: TextView? = null

    private var filterLayout: RelativeLayout? = null
    private var filterImageView: ImageView? = null
    private var filterTextView: TextView? = null
    /**
     * The handlers stay null until the bind methods set them. The three state handlers receive the
     * section's selected flag after the toggle.
     */
    private var searchHandle: (() -> Unit)? = null
    private var switchHandle: ((state: Boolean) -> Unit)? = null
    private var filterHandle: ((state: Boolean) -> Unit)? = null
    private var markfilterHandle: ((state: Boolean) -> Unit)? = null

    /**
     * This constructor is for creating the bar from code, and the one below is for inflating it
     * from XML. Both build the same children.
     */
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * 初始化控件
     */
    private fun initLayout(context: Context) {
        // Passing this as the root attaches the inflated children to the bar itself, so the
        // findViewById lookups below search those children.
        LayoutInflater.from(context).inflate(R.layout.list_search_operation_bar, this)
        //初始化所有UI控件
        searchLayout = findViewById(R.id.search_layout) as? RelativeLayout
        // The as? casts give null instead of throwing when a view is absent or of another type.
        searchImageView = findViewById(R.id.search_image_view) as? ImageView
        searchTextView = findViewById(R.id.search_text_view) as? TextView
        markfilterLayout = findViewById(R.id.mark_filter_layout) as? RelativeLayout
        markfilterImageView = findViewById(R.id.mark_filter_image_view) as? ImageView
        markfilterTextView = findViewById(R.id.mark_filter_text_view) as? TextView
        switchLayout = findViewById(R.id.switch_layout) as? RelativeLayout
        switchImageView = findViewById(R.id.switch_image_view) as? ImageView
        switchTextView = findViewById(R.id.switch_text_view) as? TextView
        filterLayout = findViewById(R.id.filter_layout) as? RelativeLayout
        filterImageView = findViewById(R.id.filter_image_view) as? ImageView
        filterTextView = findViewById(R.id.filter_text_view) as? TextView

        //初始化名字
        searchTextView?.text = LanguagesHelper.uiListSearch
        // The mark filter label is not set here, so it keeps whatever text the layout defines.
        switchTextView?.text = LanguagesHelper.uiListAll
        filterTextView?.text = LanguagesHelper.uiListFilter

        //初始化事件侦听器
        searchLayout?.setOnClickListener { view -> searchClickEvent(view) }
        // Each listener receives the tapped section layout, whose isSelected flag then holds that
        // section's on or off state.
        markfilterLayout?.setOnClickListener { view -> markFilterClickEvent(view) }
        switchLayout?.setOnClickListener { view -> switchClickEvent(view) }
        filterLayout?.setOnClickListener { view -> filterClickEvent(view) }
    }

    /**
     * 搜索点击事件
     *
     * @param v
     */
    private fun searchClickEvent(v: View) {
        // The selected flag toggles. On a first tap it goes from false to true and the section is
        // highlighted. A second tap sets it back to false, and only this section's icon and label
        // turn gray.
        v.isSelected = !v.isSelected
        if (v.isSelected) {
            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_blue)
            this.searchTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)
            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)
            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)
        } else {
            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)
        }
        // The search handler fires only when the section becomes selected, so deselecting search
        // notifies no one, unlike the other three sections.
        if (v.isSelected) {
            this.searchHandle?.invoke()
        }
    }

    /**
     * 切换点击事件
     *
     * @param v
     */
    private fun switchClickEvent(v: View) {
        // Other sections may still have their selected flag set while drawn gray, so their next
        // tap turns them off rather than on.
        v.isSelected = !v.isSelected
        if (v.isSelected) {
            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_blue)
            this.switchTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)
            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)
            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)
        } else {
            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)
        }
        // The handler gets the state after the toggle: true when the switch section has just been
        // highlighted, and false when it has just been grayed.
        this.switchHandle?.invoke(v.isSelected)
    }


    /**
     * 标记过滤点击事件
     *
     * @param v
     */
    private fun markFilterClickEvent(v: View) {
        v.isSelected = !v.isSelected
        if (v.isSelected) {
            // The mark icon uses the same resource in both states, so only the label color shows
            // whether mark filtering is on.
            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)
            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)
            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)
        } else {
            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)
        }
        // The mark filter handler is called on every tap with the new selected flag.
        this.markfilterHandle?.invoke(v.isSelected)
    }

    /**
     * 过滤器点击事件
     * @param v
     */
    private fun filterClickEvent(v: View) {
        v.isSelected = !v.isSelected
        if (v.isSelected) {
            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_blue)
            this.filterTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
            this.searchTextView?.setTextColor(Color.GRAY)
            this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
            this.switchTextView?.setTextColor(Color.GRAY)
            this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
            this.markfilterTextView?.setTextColor(Color.GRAY)
        } else {
            this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
            this.filterTextView?.setTextColor(Color.GRAY)
        }
        // The filter handler is called on every tap, with true when it has just been highlighted
        // and false when it has been grayed.
        this.filterHandle?.invoke(v.isSelected)
    }

    /**
     * 打开开关
     *
     * @param enable
     */
    fun openSwitch(enable: Boolean) {
        // GONE removes the switch section from the layout entirely. When it is disabled, its label
        // is also cleared.
        this.switchLayout?.visibility = if (enable) View.VISIBLE else View.GONE
        if (!enable) {
            // Enabling the switch again does not restore the label, so after openSwitch(false) and
            // then openSwitch(true) the label stays empty until setSwitchText is called.
            this.switchTextView?.text = ""
        }
    }

    /**
     * 打开标记
     *
     * @param enable
     */
    fun openMark(enable: Boolean) {
        // This only changes visibility; the mark section's selected flag and colors are left as
        // they were.
        this.markfilterLayout?.visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * 设置开关文本
     *
     * @param text
     */
    fun setSwitchText(text: String) {
        // This overwrites the label set from LanguagesHelper.uiListAll during initialisation.
        this.switchTextView?.text = text
    }

    /**
     * 打开过滤器
     *
     * @param enable
     */
    fun openFilter(enable: Boolean) {
        // Hiding the filter section keeps its selected flag, so it reappears in whatever state it
        // had.
        this.filterLayout?.visibility = if (enable) View.VISIBLE else View.GONE
    }

    /**
     * 重置视图
     */
    fun resetView() {
        // All four flags are cleared and all four sections are drawn gray. No handler is invoked,
        // so callers must update any dependent list state themselves.
        this.searchLayout?.isSelected = false
        this.searchImageView?.setImageResource(R.mipmap.list_seaconbar_search_gray)
        this.searchTextView?.setTextColor(Color.GRAY)
        this.switchLayout?.isSelected = false
        this.switchImageView?.setImageResource(R.mipmap.list_seaconbar_condition_gray)
        this.switchTextView?.setTextColor(Color.GRAY)
        this.filterLayout?.isSelected = false
        this.filterImageView?.setImageResource(R.mipmap.list_seaconbar_filter_gray)
        this.filterTextView?.setTextColor(Color.GRAY)
        this.markfilterLayout?.isSelected = false
        this.markfilterImageView?.setImageResource(R.mipmap.list_seaconbar_mark)
        this.markfilterTextView?.setTextColor(Color.GRAY)
    }

    /**
     * 绑定搜索点击处理程序
     *
     * @param handle
     */
    fun bindSearch(handle: () -> Unit) {
        // Each section holds one handler, and each bind call replaces the previous one.
        this.searchHandle = handle
    }

    /**
     * 绑定开关点击处理程序
     *
     * @param handle
     */
    fun bindSwitch(handle: (Boolean) -> Unit) {
        // The Boolean is the switch section's selected flag after the click toggles it.
        this.switchHandle = handle
    }

    /**
     * 绑定过滤器点击处理程序
     *
     * @param handle
     */
    fun bindFilter(handle: (Boolean) -> Unit) {
        // The filter handler receives the filter section's new selected flag.
        this.filterHandle = handle
    }

    /**
     * 绑定标记过滤器事件点击
     *
     * @param handle
     */
    fun bindMarkFilter(handle: (Boolean) -> Unit) {
        // The mark filter handler receives the mark section's new selected flag.
        this.markfilterHandle = handle
    }
}
