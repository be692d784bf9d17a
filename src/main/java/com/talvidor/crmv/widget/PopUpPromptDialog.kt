/*
 * Shows a modal prompt built from an inflated layout, with a title, a body text, a cancel and a
 * confirm button, and two optional explanation links. The constructor finds each view, fills in
 * the title and body, and attaches click listeners once. Those listeners read handler fields that
 * start as null and are filled later by the setter methods. Cancel and confirm close the dialog
 * before running their handler, while the explanation links run theirs and leave the dialog open.
 */
package com.talvidor.crmv.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper

class PopUpPromptDialog(context: Context, title: String, content: String): Dialog(context, R.style.normal_dialog_style) {


    private var titleTextView : TextView? = null
    private var contentTextView : TextView? = null

    private var explain1TextView : TextView? = null

    private var explain2TextView : TextView? = null
    private var cancelTextView : TextView? = null
    private var confirmTextView : TextView? = null

    /**
     * Each handler stays null until its setter runs, so a click before then only does what the
     * listener does besides the call: cancel and confirm still dismiss.
     */
    private var cancelHandler: (() -> Unit)? = null

    private var confirmHandler: (() -> Unit)? = null

    private var explain1Handler: (() -> Unit)? = null
    private var explain2Handler: (() -> Unit)? = null

    init {
        val v = LayoutInflater.from(context).inflate(R.layout.pop_up_prompt_dialog_layout, null)
        titleTextView = v.findViewById(R.id.title_text_view)
        contentTextView = v.findViewById(R.id.content_text_view)
        explain1TextView = v.findViewById(R.id.explain1_text_view)
        explain2TextView = v.findViewById(R.id.explain2_text_view)
        cancelTextView = v.findViewById(R.id.cancel_text_view)
        confirmTextView = v.findViewById(R.id.confirm_text_view)

        titleTextView?.text=title
        contentTextView?.text=content

        // Explanation clicks invoke their handler without dismissing, so the prompt stays on
        // screen after the link's action.
        explain1TextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                explain1Handler?.invoke()
            }
        })
        explain2TextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                explain2Handler?.invoke()
            }
        })
        cancelTextView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                // Dismissing first means the dialog closes even when no cancel handler was set.
                dismiss()
                cancelHandler?.invoke()
            }
        })

        confirmTextView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {
                dismiss()
                confirmHandler?.invoke()
            }
        })

        // The width comes from DeviceHelper and the height is MATCH_PARENT, so the inflated view
        // fills the dialog window rather than wrapping its content.
        setContentView(v, ViewGroup.LayoutParams(DeviceHelper.getWidthPixels(context), ViewGroup.LayoutParams.MATCH_PARENT))

    }


    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }

    /**
     * The listener set up in init reads the handler only at click time, so calling this after show
     * still changes what the button does.
     */
    fun setCancelAction(text: String, handler: () -> Unit) {
        cancelTextView?.text = text
        cancelHandler = handler
    }

    fun setConfirmAction(text: String, handler: () -> Unit) {
        confirmTextView?.text = text
        confirmHandler = handler
    }

  fun setExplain1Action(text: String, handler: () -> Unit) {
        explain1TextView?.text = text
        // The view becomes visible when this is called, and nothing in this class hides it again.
        explain1TextView?.visibility = View.VISIBLE
        explain1Handler = handler
    }
  fun setExplain2Action(text: String, handler: () -> Unit) {
        explain2TextView?.text = text
        explain2TextView?.visibility = View.VISIBLE
        explain2Handler = handler
    }

    // The back key does not close this dialog.
    override fun onBackPressed() {
    }
}
