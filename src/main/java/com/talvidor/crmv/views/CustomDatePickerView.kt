/*
 * A date and time picker panel: it inflates its layout into itself, wires cancel, confirm and a
 * top blank area, and keeps references to a DatePicker and a 24-hour TimePicker. Callers register
 * callbacks with bindCancel and bindSelectedDate, can preset the pickers with setSelectTime, and
 * can hide either picker. Every button hides the whole panel; cancel and the blank area then call
 * the cancel callback, while confirm builds a Date from both pickers and passes it to the
 * selected-date callback.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import java.time.LocalDateTime
import java.util.Date
import java.util.GregorianCalendar

/**
 *
 * 自定义日期选择器
 */
class CustomDatePickerView : RelativeLayout{
    //选择器
    private var datePicker:DatePicker? = null
    //时间选择器
    private var timePicker:TimePicker? = null
    //取消操作回调
    private var cancelHandle:(()->Unit)? = null
    //选择日期回调
    private var selectedDateHandle:((Date)->Unit)? = null

    //构造函数
    constructor(context: Context) : super(context){
        initLayout(context)
    }

    //构造函数
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    //初始化界面布局
    private fun initLayout(context: Context) {
        // Inflating with this as root attaches the layout's views to this panel, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(
                R.layout.custom_date_picker_view, this
        )
        //取消按钮点击事件
        findViewById<View>(R.id.cancel_text_view).let {
            if (it is TextView) it else null
        }?.let {
            it.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    // Hides before running the callback, so the callback sees the panel already
                    // gone.
                    visibility = View.GONE
                    //执行回调
                    cancelHandle?.let {
                        it.invoke()
                    }
                }
            })
        }

        //确认按钮点击事件
        findViewById<View>(R.id.confirm_text_view).let {
            if (it is TextView) it else null
        }?.let {
            it.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    visibility = View.GONE
                    // The panel is hidden even when confirmEvent returns early without calling
                    // back.
                    confirmEvent()
                }
            })
        }

        //设置标题
        (findViewById<View>(R.id.cancel_text_view) as? TextView)?.let{
            it.text = LanguagesHelper.operationCancel
        }
        (findViewById<View>(R.id.confirm_text_view) as? TextView)?.let{
            it.text = LanguagesHelper.operationConfirm
        }
        //选择时间布局点击事件
        findViewById<View>(R.id.top_space_view)?.let{
            if (it is View) it else  null
        }?.let {
            it.setOnClickListener(object : OnClickListener{
                override fun onClick(v: View?) {
                    visibility = View.GONE
                    //执行回调
                    cancelHandle?.let {
                        it.invoke()
                    }
                }
            })
        }

        //初始化选择器
        (findViewById<View>(R.id.date_picker) as? DatePicker).let {
            // May store null when the layout has no DatePicker with this id; later reads then skip
            // it through the safe calls.
            datePicker = it
            initDatePicker()
        }

        findViewById<View>(R.id.time_picker).let {
            timePicker = if (it is TimePicker) it else null
            initTimePicker()
        }
    }
    //初始化时间选择器
    private fun initTimePicker() {
        timePicker?.setIs24HourView(true)
    }
    //初始化日期选择器
    private fun initDatePicker() {

    }
    //确认事件点击
    private fun confirmEvent() {
        // Returns without a callback if either picker is missing; a picker hidden through
        // hideDatePicker or hideTimePicker still supplies its value.
        var year = datePicker?.year ?: return
        var month = datePicker?.month ?: return
        var date = datePicker?.dayOfMonth ?: return
        var hour = timePicker?.hour ?:return
        var minute = timePicker?.minute ?: return
        // DatePicker months and GregorianCalendar months both count from 0, so month passes
        // through unchanged; seconds and milliseconds become 0 and the default time zone applies.
        val calendar = GregorianCalendar(year, month, date, hour, minute)
        //执行时间回调函数
        selectedDateHandle?.let {
            it.invoke(calendar.time)
        }
    }

    //隐藏日期选择器
    fun hideDatePicker(isHidden: Boolean) {
        datePicker?.let {
            it.visibility = if (isHidden) View.GONE else View.VISIBLE
        }
    }
    //隐藏时间选择器
    fun hideTimePicker(isHidden:Boolean) {
        timePicker?.let {
            it.visibility = if (isHidden) View.GONE else View.VISIBLE
        }
    }

    //绑定关闭事件
    fun bindCancel(handle:()->Unit) {
        cancelHandle = handle
    }

    //绑定选择时间事件
    fun bindSelectedDate(handle: (Date)->Unit) {
        selectedDateHandle = handle
    }
    //设置要显示的日期
    fun setSelectTime(date: LocalDateTime) {
        val year = date.year
        val month = date.month.value
        val day = date.dayOfMonth
        // LocalDateTime months count from 1 while DatePicker counts from 0, so March gives value 3
        // and is passed as 2.
        datePicker?.updateDate(year, month - 1, day)
        timePicker?.currentHour = date.hour
        timePicker?.currentMinute = date.minute
    }
}
