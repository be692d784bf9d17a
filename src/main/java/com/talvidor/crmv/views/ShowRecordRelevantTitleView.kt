/*
 * Horizontal tab strip whose first tab is a fixed base info entry, with the remaining tabs built
 * from modelList. Selection uses a combined index: 0 is the base tab and k is itemList[k - 1], and
 * selecting scrolls the strip toward centering the chosen tab. While no relevant tabs exist,
 * assigning modelList builds them with plain titles. Later assignments only retitle existing tabs
 * as title(count) and never add or remove tabs. Tab clicks first select locally and then call the
 * handler bound with bindSelectBaseInfo or bindSelectRelevantItem.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.PerigonItemModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

class ShowRecordRelevantTitleView : RelativeLayout {

    // 视图对象
    private var scrollView: HorizontalScrollView? = null
    private var contentLayout: LinearLayout? = null
    /**
     * Created once in initLayout and re-added on every rebuild, so it always stays the leftmost
     * tab.
     */
    private var baseInfoItemView: ShowRecordRelevantTitleItemView? = null

    // 选择事件的回调
    private var selectBaseInfoHandler: (() -> Unit)? = null
    private var selectRelevantItemHandler: ((index: Int) -> Unit)? = null

    // 数据
    var modelList: List<PerigonItemModel> = listOf()
        set(value) {
            field = value

            // 如果itemList不存在，则初始化视图。否则，转而更新视图。
            if (itemList.isEmpty()) {
                createItemViews()
            } else {
                modelList.forEachIndexed { index, model ->
                    // 更新每一项的显示
                    if (itemList.size > index) {
                        itemList[index].setTitle(model.title + "(" + model.recordNumber + ")")
                    }
                }
            }
        }

    // 视图对象
    private val itemList: MutableList<ShowRecordRelevantTitleItemView> = mutableListOf()

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.show_record_relevant_title_view, this)

        scrollView = findViewById(R.id.scroll_view) as HorizontalScrollView?
        contentLayout = findViewById(R.id.content_layout) as LinearLayout?

        baseInfoItemView = ShowRecordRelevantTitleItemView(context)
        baseInfoItemView?.setTitle(LanguagesHelper.uiShowRecordBaseInfo)
        // Starts selected because no relevant tabs exist yet.
        baseInfoItemView?.setSelect(true)
        contentLayout?.addView(baseInfoItemView)
        baseInfoItemView?.setOnClickListener {
            // 基本信息项设置相关选中情况
            selectItem(0)

            // 响应Listener
            selectBaseInfoHandler?.invoke()
        }
    }

    // 选中指定项，index为0时为基本信息项
    fun selectItem(index: Int) {
        var selectItemView: ShowRecordRelevantTitleItemView? = null
        if (index == 0) {
            selectItemView = baseInfoItemView
            baseInfoItemView?.setSelect(true)
            itemList.forEach {
                it.setSelect(false)
            }
        } else {
            baseInfoItemView?.setSelect(false)
            itemList.forEachIndexed { idx, showRecordRelevantTitleItemView ->
                showRecordRelevantTitleItemView.setSelect(index - 1 == idx)
                // For example, selectItem(2) selects itemList[1]; an index past the end leaves
                // every tab unselected and selectItemView null.
                if (index - 1 == idx) {
                    selectItemView = showRecordRelevantTitleItemView
                }
            }
        }

        // 让选中项保持居中
        val left = selectItemView?.left ?: 0
        val width = selectItemView?.width ?: 0
        val center = left + width / 2

        val hlfWidth = DeviceHelper.getWidthPixels(this.context) / 2
        // Offsets by half the screen width rather than the scroll view's width; for example, left
        // 1000 and width 200 give center 1100, and on a 1080 px screen the strip scrolls to 560.
        scrollView?.smoothScrollTo(center - hlfWidth, 0)
    }

    // 更新某一相关项的显示；index从0开始，对应第一个相关项
    fun updateItemTitle(index: Int, model: PerigonItemModel) {
        // Unlike selectItem, this index has no base-tab offset, so index 0 is itemList[0]; indexes
        // past the built tabs are ignored.
        if (itemList.size > index) {
            itemList[index].setTitle(model.title + "(" + model.recordNumber + ")")
        }
    }

    // 绑定事件
    fun bindSelectBaseInfo(handler: () -> Unit) {
        this.selectBaseInfoHandler = handler
    }

    fun bindSelectRelevantItem(handler: (index: Int) -> Unit) {
        this.selectRelevantItemHandler = handler
    }

    // 创建基本项
    private fun createItemViews() {
        // 如果不存在视图，则初始化
        this.contentLayout?.removeAllViews()
        itemList.clear()
        // Removing everything and then re-adding baseInfoItemView keeps it first and avoids adding
        // it twice.
        this.contentLayout?.addView(baseInfoItemView)
        modelList.forEachIndexed { index, perigonItemModel ->
            val itemView = ShowRecordRelevantTitleItemView(context)
            // Initial tabs show only the title; the record count appears only when a later
            // assignment or updateItemTitle retitles them.
            itemView.setTitle(perigonItemModel.title)
            this.contentLayout?.addView(itemView)
            itemList.add(itemView)

            itemView.setOnClickListener {
                // 设置相应项的效果
                selectItem(index + 1)

                selectRelevantItemHandler?.invoke(index + 1)
            }
        }
    }
}
