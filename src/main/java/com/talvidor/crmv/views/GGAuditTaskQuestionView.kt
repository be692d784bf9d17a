/*
 * Shows an audit question in one EditText and collects a reply in another. Tapping the submit
 * button hides the keyboard and checks that the reply is not empty. It then packs both texts into
 * a map and hands that map, with the button's label, to the handler bound through
 * bindSubmitQuestionAudit. If no handler is bound, a valid submit sends nothing.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

import com.talvidor.crmv.Global
import com.talvidor.crmv.R

class GGAuditTaskQuestionView : LinearLayout {
    var questionTextView: EditText? = null
    var answerTextView: EditText? = null
    var summitBtn: Button? = null
    /**
     * Receives the form values and the submit button's current text as the second argument.
     */
    private var submitAuditHandler: ((Map<String, Any>, String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context, attrs, defStyle) {
        this.initLayout(context)
    }

    fun initLayout(context: Context) {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.gg_audit_task_question_view, this)
        this.questionTextView = findViewById(R.id.opinion_edit_text)
        this.answerTextView = findViewById(R.id.opinion_answer_text)
        this.summitBtn = findViewById(R.id.summit_btn)
        summitBtn?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                summitQuestion()
            }
        })
    }

    private fun summitQuestion() {
        val imm: InputMethodManager? = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The keyboard is dismissed before validation, so it closes even when the empty-answer
        // message is shown.
        imm?.hideSoftInputFromWindow(windowToken, 0)
        // An empty answer stops here and the handler is not called.
        if (answerTextView?.text.isNullOrEmpty()) {
            Global.showMessage("请填写回复内容")
            return
        }
        val formVars = mutableMapOf<String, Any>()
        // isPass is always the string "1" on this path. The two comments are put in as the fields'
        // CharSequence text, not converted Strings, and the question falls back to "" only when
        // its view is null.
        formVars["isPass"] = "1"
        formVars["inquiryComment"] = questionTextView?.text ?: ""
        formVars["answerComment"] = answerTextView!!.text
        // If summitBtn is null, the safe call yields null and toString() turns it into the text
        // "null".
        submitAuditHandler?.invoke(formVars, summitBtn?.text.toString())
    }

    fun setQuestionStr(question: String) {
        // The question is written into an editable field, so whatever the field holds at submit
        // time is sent as inquiryComment.
        questionTextView?.setText(question)
    }

    fun bindSubmitQuestionAudit(handler: (Map<String, Any>, String) -> Unit) {
        this.submitAuditHandler = handler
    }
}
