/*
 * Renders an audit panel with an opinion field and pass, reject and roll-back buttons, and turns
 * each button press into a parameter map for the handler registered by bindSubmitAudit.
 * setAuditConditions is meant to run first: it fills each button's result value and label from a
 * JSON "condition" array and loads the roll-back node choices. A roll-back also needs a node
 * picked from an action sheet, whose id goes into that submission. Each click on the view or its
 * buttons first hides the soft keyboard.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

class AuditTaskAuditView : LinearLayout {
    private var opinionEditText: EditText? = null
    private var passBtn: AuditButton? = null
    /**
     * Result codes sent as audit_result_ for the pass, not-pass and roll-back buttons; they stay
     * empty until setAuditConditions supplies the matching condition entry.
     */
    private var passValue = ""
    private var notPassBtn: Button? = null
    private var notPassValue = ""
    private var rollBackLayout: LinearLayout? = null
    private var rollBackNodeBtn: Button? = null
    private var rollBackBtn: Button? = null
    private var rollBackValue = ""
    /**
     * Roll-back choices as (id, label) pairs taken from rollBackUserTasks.
     */
    private var rollBackNodeList = listOf<Pair<String, String>>()
    /**
     * Id of the chosen roll-back node; it stays empty until a node is picked, and roll-back
     * submission is refused while it is empty.
     */
    private var curBackNodeValue = ""

    /**
     * Receives the request parameters and the label of the pressed button.
     */
    private var submitAuditHandler: ((Map<String, Any>, String) -> Unit)? = null

    constructor(context: Context)
            : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {
        initLayout(context)
    }

    /**
     * 初始化布局
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.audit_task_audit_view, this)
        opinionEditText = findViewById(R.id.opinion_edit_text)
        passBtn = findViewById(R.id.pass_btn)
        notPassBtn = findViewById(R.id.not_pass_btn)
        rollBackLayout = findViewById(R.id.roll_back_layout)
        rollBackNodeBtn = findViewById(R.id.roll_back_node_btn)
        rollBackBtn = findViewById(R.id.roll_back_btn)

        findViewById<TextView>(R.id.opinion_text_view)?.text = LanguagesHelper.uiFormAuditingOpinion

        rollBackNodeBtn?.text = LanguagesHelper.uiMyTaskWFSelectRollBackNode

        setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
        }

        passBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
            val param = mutableMapOf<String, Any>()
            // Stores the EditText's Editable itself rather than a String; a missing field yields
            // an empty string.
            param["comment"] = opinionEditText?.text ?: ""
            param["audit_result_"] = passValue
            submitAuditHandler?.invoke(param, passBtn?.text?.toString() ?: "")
        }

        notPassBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
            val param = mutableMapOf<String, Any>()
            param["comment"] = opinionEditText?.text ?: ""
            param["audit_result_"] = notPassValue
            submitAuditHandler?.invoke(param, notPassBtn?.text?.toString() ?: "")
        }

        rollBackNodeBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
            showRollBackNodes()
        }

        rollBackBtn?.setOnClickListener {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
            // Shows a required-field message naming the roll-back node and submits nothing.
            if (curBackNodeValue.isEmpty()) {
                Global.showMessage(LanguagesHelper.hintFieldIsRequired(LanguagesHelper.uiFormRollBackNode))
                return@setOnClickListener
            }
            val param = mutableMapOf<String, Any>()
            param["comment"] = opinionEditText?.text ?: ""
            param["audit_result_"] = rollBackValue
            param["rollBackActivityId"] = curBackNodeValue
            submitAuditHandler?.invoke(param, rollBackBtn?.text?.toString() ?: "")
        }
    }

    /**
     * Conditions are matched by position: index 0 fills pass, 1 not-pass and 2 roll-back. Entries
     * that are not exactly [value, label] are skipped, and so are indexes past 2. For example,
     * [["1","Pass"],["0","Reject"]] labels two buttons and leaves the roll-back value empty.
     */
    fun setAuditConditions(data: JSONObject) {
        val conditions = data.parseJSONArray("condition").toJSONArrayList()
        conditions.forEachIndexed { i, arr ->
            val array = arr.toStringList()
            if (array.size == 2) {
                if (i == 0) {
                    passValue = array[0]
                    passBtn?.text = array[1]
                } else if (i == 1) {
                    notPassValue = array[0]
                    notPassBtn?.text = array[1]
                } else if (i == 2) {
                    rollBackValue = array[0]
                    rollBackBtn?.text = array[1]
                }
            }
        }

        // Malformed node entries are dropped one by one instead of failing the whole list.
        val rollBacks = data.parseJSONArray("rollBackUserTasks").toJSONArrayList()
        val rollBackNodes = rollBacks.mapNotNull {
            val array = it.toStringList()
            if (array.size == 2) {
                Pair(array[0], array[1])
            } else {
                null
            }
        }

        rollBackNodeList = rollBackNodes
        // With no valid roll-back nodes, the whole roll-back row is hidden.
        rollBackLayout?.visibility = if (rollBackNodeList.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    fun bindSubmitAudit(handler: (Map<String, Any>, String) -> Unit) {
        submitAuditHandler = handler
    }

    /**
     * Builds a new action sheet on each press, with one action per node labelled by its name.
     */
    private fun showRollBackNodes() {
        val actionSheetDialog = ActionSheetDialog2(context)
        rollBackNodeList.forEach { node ->
            actionSheetDialog.addAction(node.second) {
                // Picking a node records its id for the roll-back submission and shows its label
                // on the selector button in black.
                curBackNodeValue = node.first
                rollBackNodeBtn?.text = node.second
                rollBackNodeBtn?.setTextColor(Color.BLACK)
            }
        }

        actionSheetDialog.show()
    }

}
