/*
 * A counter widget that inflates a layout with minus, value and plus views, keeps an integer
 * count, and reports each button press to the callback registered by bindNumBlock. setNumText sets
 * the count and the displayed text from outside. The click handlers change only the count before
 * invoking the callback, so the caller decides what is displayed.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.R

class AddNumView: LinearLayout {
    private var jian: TextView? = null
    private var text: TextView? = null
    private var add: TextView? = null

    /**
     * Current count; starts at 0 until setNumText or a press changes it.
     */
    private var self_num: Int = 0

    private var updateNumBlock: ((String) -> Unit)? = null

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

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.add_num, this)
        jian = findViewById(R.id.jianNum)
        jian?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Decrementing stops at 1, but the callback still fires with the unchanged value;
                // a count of 0 stays at 0 here.
                if (self_num > 1) {
                    self_num--
                }
                updateNumBlock?.invoke(self_num.toString())
            }

        })
        text = findViewById(R.id.text)
        add = findViewById(R.id.addNum)
        add?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                self_num++
                updateNumBlock?.invoke(self_num.toString())
            }

        })
    }

    fun setNumText(num: String) {
        // Parsing through Double accepts decimal text, so "2.7" becomes 2; empty text gives 0, and
        // other non-numeric text throws NumberFormatException.
        self_num = if (num.isEmpty())
            0
        else num.toDouble().toInt()

        text?.text = num
    }

    fun bindNumBlock(handler: (String) -> Unit) {
        updateNumBlock = handler
    }

}
