/*
 * A composite input view that pairs a text field with a press-and-hold speech area. beginEditing
 * shows the view, fills and focuses the field and raises the keyboard. Pressing the speak area
 * starts recognition and a wait animation. Releasing it marks speech as finished and schedules a
 * 3-second stop. Each recognition result is appended to the field's text, and the editor action
 * hides the keyboard and the view and passes the final text to the callback set by bindEndEditing.
 */
package com.talvidor.crmv.views

import android.app.Activity
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Handler
import android.speech.SpeechRecognizer
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.SpeechToTextHelper

//带语音功能的组合输入框
class SpeechBlendInputTextView : ConstraintLayout {
    private var speakView: RelativeLayout? = null
    private var inputEditText: EditText? = null
    /**
     * Mirrors the field's text; it is reset by beginEditing, rebuilt on every recognition result
     * and read back in endEditing.
     */
    private var contentText = ""
    private var speechToTextHelper: SpeechToTextHelper? = null
    private var speechWaitAnimation: AnimationDrawable? = null
    /**
     * False while the speak area is held and true after release; the result callback uses it to
     * decide whether to stop recognition.
     */
    private var isDidSpeak: Boolean = false

    private var endEditingHandle: ((String) -> Unit)? = null

    private val endSpeakHandler = Handler()
    /**
     * Fallback stop that runs 3000 ms after release if no result has stopped recognition first.
     */
    private val endSpeakRunnable = Runnable {
        //等待3秒后，如果还未收到回调
        speechToTextHelper?.endRecognizer()
        speechWaitAnimation?.stop()
    }

    constructor(context: Context) : super(context) {
        initLayout(context)
        initSpeechToTextHelper(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initLayout(context)
        initSpeechToTextHelper(context)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context,
        attributeSet,
        defStyle) {
        initLayout(context)
        initSpeechToTextHelper(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.speech_blend_input_text_view, this)

        val topSpaceView = findViewById<View>(R.id.top_space_view)
        // The safe casts leave a field null if a view has another type, so every later use goes
        // through ?. calls.
        inputEditText = findViewById<View>(R.id.input_edit_text) as? EditText
        val speechWaitView = findViewById<View>(R.id.speech_wait_view) as? ImageView
        speakView = findViewById<View>(R.id.speak_view) as? RelativeLayout

        //上面透明区域单击隐藏键盘，结束编辑
        topSpaceView?.setOnClickListener {
            (context.getSystemService(
                Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
                windowToken, 0)
            // This path only hides the view; endEditingHandle is not invoked, so the text is not
            // reported.
            visibility = View.GONE
        }

        inputEditText?.setOnEditorActionListener { v, _, _ ->
            endEditing()
            true
        }

        // The animation exists only when the wait view's background is an AnimationDrawable;
        // otherwise start and stop calls do nothing.
        speechWaitAnimation = speechWaitView?.background as? AnimationDrawable

        speechWaitView?.setOnClickListener { }

        // Returning true consumes the DOWN event, so the following UP is delivered here as well.
        speakView?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                startSpeak()
            } else if (event.action == MotionEvent.ACTION_UP) {
                endSpeak()
            }
            true
        }
    }

    private fun initSpeechToTextHelper(context: Context) {
        // When recognition is unavailable the helper stays null, so startSpeak shows a hint and
        // endSpeak does nothing.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            speechToTextHelper = SpeechToTextHelper(context)
            speechToTextHelper?.bindRecognizerResult {
                // Results are appended to the current text: "abc" plus a result "def" gives
                // "abcdef", and the cursor moves to the end.
                contentText = inputEditText?.text.toString() + it
                inputEditText?.setText(contentText)
                inputEditText?.setSelection(contentText.length)

                // Results that arrive while the area is still held keep recognition running.
                if (isDidSpeak) {
                    //如果已经结束了语音输入，并且得到了最后的有效结果，直接关闭动画
                    speechToTextHelper?.endRecognizer()
                    speechWaitAnimation?.stop()
                }
            }
        }
    }

    fun beginEditing(text: String = "") {
        visibility = View.VISIBLE
        contentText = text
        inputEditText?.setText(text)
        inputEditText?.requestFocus()
        inputEditText?.setSelection(text.length)
        (context.getSystemService(
            Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(inputEditText,
            0)
    }

    fun bindEndEditing(handle: (String) -> Unit) {
        endEditingHandle = handle
    }

    private fun endEditing() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(
            windowToken,
            0)//隐藏键盘
        contentText = inputEditText?.text.toString()
        endEditingHandle?.invoke(contentText)
        visibility = View.GONE
    }

    private fun startSpeak() {
        if (PermissionHelper.checkMicrophonePermission(context as Activity, 0)) {
            if (speechToTextHelper != null) {
                speakView?.setBackgroundColor(
                    resources.getColor(R.color.speech_input_view_speak_press_down_color))
                // Cancels a stop left pending by the previous release, so it cannot end this new
                // session early.
                endSpeakHandler.removeCallbacks(endSpeakRunnable)
                speechToTextHelper?.startRecognizer()
                speechWaitAnimation?.start()
                isDidSpeak = false
            } else {
                Global.showMessage(LanguagesHelper.hintSpeechToTextNotAvailable)
            }
        } else {
            Global.showMessage("请开启语音权限")
        }
    }

    private fun endSpeak() {
        if (speechToTextHelper != null) {
            speakView?.setBackgroundColor(
                resources.getColor(R.color.speech_input_view_speak_normal_color))
            // Set before the delayed stop is posted, so a result that arrives during the 3 seconds
            // ends recognition at once.
            isDidSpeak = true
            //结束了语音输入，先等待3秒，等待返回语音识别结果
            endSpeakHandler.postDelayed(endSpeakRunnable, 3000)
        }
    }
}
