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
 * 操作列表: a screen's operations, shown over it from the title's right button. Picking one hides
 * the view and hands its operation to the bound handler; cancel or a tap outside only hides it.
 */
class OperationView : RelativeLayout {
    class OperationViewModel(val text: String, val operationId: String, val operation: OperationModel)

    private var contentLayout: LinearLayout? = null
    private var didSelectItemHandle: ((OperationModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.operation_view, this)
        contentLayout = findViewById(R.id.content_layout)
        val cancelTextView = findViewById<TextView>(R.id.cancel_text_view)
        cancelTextView?.text = LanguagesHelper.operationCancel
        cancelTextView?.setOnClickListener { visibility = View.GONE }
        setOnClickListener { visibility = View.GONE }
    }

    fun setModelList(modelList: List<OperationViewModel>) {
        contentLayout?.removeAllViews()
        modelList.forEachIndexed { index, model ->
            if (index != 0) {
                val lineView = View(context)
                lineView.setBackgroundColor(resources.getColor(R.color.normal_split_line_color))
                contentLayout?.addView(lineView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getPxi(0.5f)))
            }
            val itemTV = TextView(context)
            itemTV.gravity = Gravity.CENTER
            itemTV.textSize = 15f
            itemTV.setTextColor(resources.getColor(R.color.show_record_relevant_title_selected_color))
            itemTV.text = model.text
            itemTV.setOnClickListener {
                visibility = View.GONE
                didSelectItemHandle?.invoke(model.operation)
            }
            contentLayout?.addView(itemTV, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getPxi(50f)))
        }
    }

    fun bindDidSelectItem(handle: (OperationModel) -> Unit) {
        didSelectItemHandle = handle
    }

    private fun getPxi(dpValue: Float): Int = DeviceHelper.getPixel(context, dpValue)
}
