package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.WorkbenchItemWebChartModel

/** A workbench region that shows a configured web page (customUserPortalWebPage) under its title. */
class WorkbenchItemWebChartView : LinearLayout {
    private val titleView = WorkbenchItemTitleView(context)
    val webView: WebView? = WebView(context)

    var isLast = false
        set(value) {
            field = value
            setPadding(paddingLeft, paddingTop, paddingRight, if (value) DeviceHelper.getPixel(context, 10f) else 0)
        }

    var model: WorkbenchItemWebChartModel? = null
        set(value) {
            field = value
            value ?: return
            titleView.model = value.titleModel
            webView?.loadUrl(value.url)
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        orientation = VERTICAL
        webView?.settings?.javaScriptEnabled = true
        webView?.webViewClient = WebViewClient()
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(context, 300f)))
    }
}
