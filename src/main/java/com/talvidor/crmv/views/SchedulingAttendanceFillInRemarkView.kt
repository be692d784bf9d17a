/*
 * A pop-up panel where the user types a remark and submits it. Tapping submit reads the edit text
 * and passes it to the one callback set through bindSubmit. Tapping the close icon hides the soft
 * keyboard and then sets the panel to GONE. Callers show the panel, and resetData clears the typed
 * text between uses.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class SchedulingAttendanceFillInRemarkView : RelativeLayout {

    private var submitHandle: ((String) -> Unit)? = null

    private var remarkEditText: EditText? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.scheduling_attendance_fill_in_remark_view, this)

        findViewById<View>(R.id.close_image_view)?.setOnClickListener {
            val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE)
            if (inputMethodManager is InputMethodManager) {
                // The keyboard is hidden first because it could stay up after its edit text leaves
                // the screen. The flag 0 asks for no special hide behaviour.
                inputMethodManager.hideSoftInputFromWindow(windowToken,0)
            }
            // GONE also frees the panel's layout space. Nothing in this class makes it visible
            // again, so the caller must do that.
            visibility = View.GONE
        }

        (findViewById<View>(R.id.remark_title_text_view) as? TextView)?.let {
            it.text = LanguagesHelper.uiSchedulingAttendanceFillInExplain
        }

        remarkEditText = findViewById<View>(R.id.remark_edit_text) as? EditText

        (findViewById<View>(R.id.submit_text_view) as? TextView)?.let {
            it.text = LanguagesHelper.operationSubmit
            it.setOnClickListener {
                // Empty input is not rejected, so the callback can receive "". Submitting neither
                // clears the text nor closes the panel.
                val remark = this.remarkEditText?.text.toString()
                // The handler is read at tap time, so binding it after construction works. If no
                // handler is bound, the tap does nothing.
                this.submitHandle?.invoke(remark)
            }
        }
    }

    fun resetData() {
        this.remarkEditText?.setText("")
    }

    fun bindSubmit(handle: (String) -> Unit) {
        // Only one handler is kept, and each call replaces the previous one.
        submitHandle = handle
    }

}
