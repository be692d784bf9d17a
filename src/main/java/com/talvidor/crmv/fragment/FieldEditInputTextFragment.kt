package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.talvidor.crmv.R

/**
 * 文本、数字输入
 */
class FieldEditInputTextFragment : Fragment() {
    private var initText = ""
    private var isNumber = false
    private var editText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_input_text, container, false)
        editText = view.findViewById(R.id.content_edit_text)
        if (isNumber) {
            editText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        editText?.setText(initText)
        editText?.setSelection(initText.length)
        return view
    }

    fun setContentText(text: String) {
        initText = text
        editText?.setText(text)
    }

    fun setNumberType() {
        isNumber = true
    }

    fun getContentText(): String = editText?.text?.toString() ?: initText
}
