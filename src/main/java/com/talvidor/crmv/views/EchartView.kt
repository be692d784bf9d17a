package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/** A web view for the gauge page (echarts.html in the assets); the value is handed to the page's script. */
class EchartView : WebView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        settings.javaScriptEnabled = true
    }

    fun refreshEchartsWithOptionForGauge(value: String) {
        loadUrl("javascript:refreshEchartsWithOptionForGauge('$value')")
    }
}
