/*
 * Action menu that lists one tappable row per OperationModel and hides itself on cancel or on a
 * tap outside the rows. Assigning modelList rebuilds every row and separates the rows with thin
 * divider lines. Clicks are passed to OperationItemClickListener together with this view, and
 * callers register their reaction through bindOperation or operationHandler.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

/**
 * 查看详情操作
 */
open class ShowRecordOperationView : RelativeLayout {
    // 操作项
    var operationHandler: ((OperationModel) -> Unit)? = null

    // 直接引用的对象
    private var contentLayout: LinearLayout? = null
    private var cancelTextView: TextView? = null

    // 展示用的操作项数据
    var modelList: List<OperationModel> = listOf()
        set(value) {
            field = value
            // Every assignment rebuilds the rows from scratch, even when the same list is assigned
            // again.
            createOperationItems(value)
        }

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
        LayoutInflater.from(context).inflate(R.layout.show_record_operation_view, this)

        // 初始化视图
        this.contentLayout = findViewById<LinearLayout>(R.id.content_layout)
        this.cancelTextView = findViewById<TextView>(R.id.cancel_text_view)
        this.cancelTextView?.text = LanguagesHelper.operationCancel

        // 关闭
        this.cancelTextView?.setOnClickListener { v -> visibility = View.GONE }
        // A tap on the view itself, around the rows, closes it just as the cancel text does.
        this.setOnClickListener { v ->
            visibility = View.GONE
        }
    }

    // 绑定操作事件
    fun bindOperation(handler: (model: OperationModel) -> Unit) {
        // Only stores the handler and does not rebuild rows, so it can be called before or after
        // modelList is set.
        this.operationHandler = handler
    }

    private fun createOperationItems(modelList: List<OperationModel>) {
        // 先初始化
        this.contentLayout?.removeAllViews()
        // Clearing first stops repeated assignments from stacking rows; an empty list leaves the
        // menu with no rows.
        modelList.forEachIndexed { index, operationModel ->
            // 添加分割线
            if (index != 0) {
                val lineView = View(this.context)
                lineView.setBackgroundColor(this.context.resources.getColor(R.color.normal_split_line_color))
                // The divider is full width and half a dp tall.
                this.contentLayout?.addView(lineView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getPxi(0.5f)))
            }

            val itemTV = TextView(this.context)
            itemTV.gravity = Gravity.CENTER
            itemTV.textSize = 15.0f
            itemTV.setTextColor(this.context.resources.getColor(R.color.show_record_relevant_title_selected_color))
            itemTV.text = operationModel.text
            // Each row is a fixed 50 dp high, with centered 15 sp text.
            this.contentLayout?.addView(itemTV, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getPxi(50f)))

            // 添加监听
            itemTV.setOnClickListener(OperationItemClickListener(operationModel, this))
        }
    }

    // 此处为了简便，直接传入当前Context对象
    private fun getPxi(dpValue: Float): Int {
        // Converts a dp value to pixels through DeviceHelper, using this view's context.
        return DeviceHelper.getPixel(context, dpValue)
    }
}
