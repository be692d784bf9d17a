/*
 * Wraps a pattern lock in a layout with a title and two text actions, and reports the drawn
 * pattern to the host through bound callbacks. Each constructor inflates the layout and wires
 * listeners via initLayout, and the host then calls setTitle and the bind methods. When a pattern
 * is finished, its hit indices become a digit string, which is hashed with toMD5 and passed to the
 * complete callback. Setting isUnlock to true reveals the forget and change-account actions.
 */
package com.talvidor.crmv.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.github.ihsg.patternlocker.OnPatternChangeListener
import com.github.ihsg.patternlocker.PatternLockerView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.toMD5

@SuppressLint("ViewConstructor")
class GesturePasswordView : ConstraintLayout, OnPatternChangeListener {
    /**
     * Every constructor runs initLayout after the property initializers, so the handle fields
     * start null and any click or completion before binding does nothing.
     */
    constructor(context: Context) : super(context){
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    private var titleTextView : TextView? = null//标题
    private var gestureLockView : PatternLockerView? = null//手势键盘
    private var forgetGestureTextView : TextView? = null//忘记手势
    private var changeAccountTextView : TextView? = null//切换账号

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.gesture_password_view, this)
        titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        gestureLockView = this.findViewById<View>(R.id.gesture_lock_view) as? PatternLockerView
        forgetGestureTextView = this.findViewById<View>(R.id.forget_gesture_text_view) as? TextView
        changeAccountTextView = this.findViewById<View>(R.id.change_account_text_view) as? TextView

        // This view itself is the listener, so onComplete below receives each finished pattern.
        gestureLockView?.setOnPatternChangedListener(this)
        //忘记手势
        forgetGestureTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                forgetGestureHandle?.invoke()
            }
        })
        //切换账号
        changeAccountTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                changeAccountHandle?.invoke()
            }
        })

        // Labels are set in code from LanguagesHelper, which replaces any text the layout gave
        // these views.
        forgetGestureTextView?.text = LanguagesHelper.uiGesturePasswordForgetGesture
        changeAccountTextView?.text = LanguagesHelper.uiGesturePasswordChangeAccount
    }

    /**
     * 设置标题
     */
    fun setTitle(text : String, textColor : Int = Color.BLACK){
        titleTextView?.text = text
        titleTextView?.setTextColor(textColor)
    }

    //完成手势操作
    private var completeGestureHandle : ((password : String)->Unit)? = null
    fun bindCompleteGesture(handle : (password : String)->Unit){
        completeGestureHandle = handle
    }
    //忘记手势
    private var forgetGestureHandle : (()->Unit)? = null
    fun bindForgetGesture(handle : ()->Unit){
        forgetGestureHandle = handle
    }

    //切换账号
    private var changeAccountHandle : (()->Unit)? = null
    fun bindChangeAccount(handle: ()->Unit){
        changeAccountHandle = handle
    }

    /**
     * 是否已经解锁过
     */
    var isUnlock : Boolean = false
        set(value) {
            field = value
            if(value){
                //解锁过,显示忘记手势和切换账号
                forgetGestureTextView?.visibility = VISIBLE
                changeAccountTextView?.visibility = VISIBLE
            }
        }

    /**
     * Start, change and clear need no handling here; only onComplete reports a result.
     */
    override fun onStart(view: PatternLockerView) {

    }

    override fun onChange(view: PatternLockerView, hitIndexList: MutableList<Int>) {

    }

    override fun onComplete(view: PatternLockerView, hitIndexList: MutableList<Int>) {
        // Indices are joined with no separator, e.g. hits [0, 4, 8, 5] give "0485".
        var gesturePassword = ""//手势密码
        for (index in hitIndexList) {  // foreach 循环
            gesturePassword += index.toString()
        }
        // If toMD5 returns null, the plain digit string is passed on instead of the hash.
        val md5_password = gesturePassword.toMD5()
        if(md5_password != null){
            gesturePassword = md5_password
        }
        // Called once per finished pattern; with no bound handler the result is dropped.
        completeGestureHandle?.invoke(gesturePassword)
    }

    override fun onClear(view: PatternLockerView) {

    }

}
