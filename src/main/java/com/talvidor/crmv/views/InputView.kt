/*
 * Inflates input_view into this LinearLayout and exposes its EditText and two TextViews as public
 * fields, so callers can read the entered text and attach their own click listeners.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R

class InputView : LinearLayout {
    constructor(context: Context):super(context){
        initLayout(context)
    }
    constructor(context: Context,attrs: AttributeSet):super(context,attrs){
        initLayout(context)
    }
    constructor(context: Context,attrs: AttributeSet,defStyle:Int)
       :super(context,attrs,defStyle){
        initLayout(context)
    }

    /**
     * Nullable and filled by initLayout during construction; they stay null if the layout lacks
     * the matching ids.
     */
    var input:EditText?=null
    var cnacle:TextView?=null
    var sure:TextView?=null

    private fun initLayout(context: Context){
        LayoutInflater.from(context).inflate(R.layout.input_view,this)
        input=this.findViewById(R.id.input)
        cnacle=findViewById(R.id.cancle)
        sure=this.findViewById(R.id.sure)
    }
}
