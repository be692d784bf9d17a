package com.talvidor.crmv.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardKtUtils {
    fun hideKeyboardKT(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
