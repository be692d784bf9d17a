/*
 * Shows an empty-list message with a column of tappable buttons built from OperationModel items.
 * initLayout inflates the layout and sets the title from LanguagesHelper. setOperationList then
 * rebuilds one TextView per item, and bindOperation supplies the handler that each tap calls with
 * the matching item. Each button keeps its list position in its tag, so the click listener can map
 * back to the item.
 */
package com.talvidor.crmv.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.OperationModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

@SuppressLint("ViewConstructor")
class ListEmptyView  : LinearLayout{
    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * Container the buttons are added to; every setOperationList call clears it first.
     */
    private var operationsLayout : LinearLayout? = null

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_empty_view, this)
        operationsLayout = findViewById<View>(R.id.operations_layout) as? LinearLayout
        val titleTextView : TextView? = findViewById<View>(R.id.title_text_view) as? TextView
        titleTextView?.text = LanguagesHelper.uiListEmptyViewEmptyRecord
    }

    //点击
    private var operationHandle : ((operation : OperationModel)->Unit)? = null
    fun bindOperation(handle : (operation : OperationModel)->Unit){
        operationHandle = handle
    }
    //设置列表
    private var operationList = listOf<OperationModel>()
    fun setOperationList(operationList : List<OperationModel>){
        this.operationList = operationList
        // Removing old views first keeps repeated calls from stacking up buttons.
        operationsLayout?.removeAllViews()
        for ((index,operation) in operationList.withIndex()) {
            val textView = TextView(context)
            textView.background = resources.getDrawable(R.drawable.list_empty_operation_shape)
            textView.text = operation.text
            textView.gravity = Gravity.CENTER
            textView.textSize = 17f
            textView.setTextColor(Color.WHITE)
            // Tag holds the position, e.g. the third item gets tag 2, which is read back on click.
            textView.tag = index
            val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getPxi(50f))
            params.leftMargin = getPxi(30f)
            params.rightMargin = getPxi(30f)
            // Only the first button has no top margin, so there is a getPxi(30f) gap between
            // buttons but none above the first.
            if(index != 0){
                params.topMargin = getPxi(30f)
            }
            operationsLayout?.addView(textView, params)
            //点击操作
            textView.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    // The tag is checked against the size of the list given to this call before
                    // the handler receives the item, so a missing or out-of-range tag is ignored.
                    val index = view.tag as? Int
                    if(index != null && operationList.count() > index){
                        operationHandle?.invoke(operationList[index])
                    }
                }
            })
        }
    }

    /**
     * Passes a dp value to DeviceHelper.getPixel and returns its Int result for the layout sizes
     * above.
     */
    private fun getPxi(dpValue : Float) : Int{
        return DeviceHelper.getPixel(context, dpValue)
    }
}
