/*
 * Builds a sheet of tappable text rows that opens from the bottom of the window, all held in one
 * vertical LinearLayout. Each addAction or addCancle call appends its views in call order, so rows
 * show in the order they were added, and a cancel row added after the actions sits below them
 * behind a 10-unit grey band. Action rows close the dialog and then run their handler, while the
 * cancel row only closes it. Every size goes through getPxi.
 */
package com.talvidor.crmv.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

/**
 * 类似于ios中使用ActionSheet
 * 可添加多个action，可取消
 */
class ActionSheetDialog2(context: Context) : Dialog(context, R.style.action_sheet_dialog_style) {

    /**
     * Every row and divider is added here, and nothing is ever removed.
     */
    private val contentView: LinearLayout = LinearLayout(context)
    /**
     * Counts accepted actions; it drives both the cap of eight and the choice of divider.
     */
    private var actionNum: Int = 0

    init {
        //初始化控件属性
        contentView.orientation = LinearLayout.VERTICAL
        contentView.setBackgroundColor(Color.WHITE)

        //设置Dialog尺寸
        setContentView(contentView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        //获取Dialog所在的窗体
        val dialogWindow = window
        //设置Dialog从窗体底部弹出
        dialogWindow?.setGravity(Gravity.BOTTOM)

        //获得窗体的属性
        val lp = dialogWindow?.attributes
        //设置Dialog距离底部的距离
        lp?.y = getPxi(10f) //这里是设置Dialog距离底部的距离
        //将属性设置给窗体
        dialogWindow?.attributes = lp
    }

    /**
     * 设置取消按钮的显示内容和监听
     */
    fun addCancle(title: String) {
        val split = View(context)
        split.setBackgroundColor(Color.rgb(200, 200, 200))
        split.alpha = 255f
        val splitLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(10f))
        contentView.addView(split, splitLp)

        val textView = TextView(context)
        textView.text = title
        val tp = textView.paint
        tp.isFakeBoldText = true
        textView.setTextColor(Color.rgb(133, 142, 153))
        textView.textSize = 18f
        textView.gravity = Gravity.CENTER
        val buttonLp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(50f))
        contentView.addView(textView, buttonLp)
        textView.setOnClickListener { dismiss() }
    }

    /**
     * 添加Button（最多8个），点击后关闭Dialog并执行handle
     */
    fun addAction(title: String, handle: (() -> Unit)) {
        // Calls past the eighth action are dropped silently, and no view is added for them.
        if (actionNum >= 8) {
            return
        }
        actionNum++
        if (actionNum > 1) {//第二条信息以及更多，上面是灰色分隔线
            val split = View(context)
            split.setBackgroundColor(Color.rgb(200, 200, 200))
            val splitLp = LinearLayout.LayoutParams(MATCH_PARENT, getPxi(1f))
            contentView.addView(split, splitLp)
        } else {
            // The first action gets a 1-pixel uncoloured spacer instead of a grey line, so only
            // the second and later rows show a visible divider.
            val split = View(context)
            val splitLp = LinearLayout.LayoutParams(MATCH_PARENT, 1)
            contentView.addView(split, splitLp)
        }

        val textView = TextView(context)
        textView.text = title
        textView.setTextColor(Color.rgb(90, 175, 252))
        textView.textSize = 18f
        textView.gravity = Gravity.CENTER
        val buttonLp = LinearLayout.LayoutParams(MATCH_PARENT, getPxi(50f))
        contentView.addView(textView, buttonLp)
        // dismiss runs before handle, so the handler sees the dialog already closed and may open
        // another one.
        textView.setOnClickListener {
            dismiss()
            handle()
        }
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
