package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talvidor.crmv.R
import com.talvidor.crmv.views.CustomTitleView

/**
 * Shows the page at the URL it is given (ENTER_URL; legacy callers pass "url"); the title is the page's own title.
 */
class WebViewActivity : Activity() {

    private var titleView: CustomTitleView? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        webView = findViewById<View>(R.id.web_view) as? WebView
        titleView?.bindBack { onBackPressed() }
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        // Links open inside this view
        webView?.webViewClient = WebViewClient()
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                titleView?.setTitle(title ?: "")
            }
        }
        val url = intent.getStringExtra("ENTER_URL") ?: intent.getStringExtra("url") ?: ""
        if (url.isNotEmpty()) webView?.loadUrl(url)
    }

    override fun onBackPressed() {
        if (webView?.canGoBack() == true) webView?.goBack() else super.onBackPressed()
    }
}
