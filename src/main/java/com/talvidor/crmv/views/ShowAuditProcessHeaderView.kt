/*
 * Header with a tappable bar that expands or collapses a WebView showing a workflow process chart.
 * Each tap flips isOpen, restyles the bar's text colour and arrow icon to match, and shows the
 * WebView when open or removes it from layout when closed. loadUrl loads content into the WebView
 * whether or not it is expanded, so a page can be loaded before the user opens it.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

class ShowAuditProcessHeaderView: RelativeLayout
{
    private var openTextView: TextView? = null
    private var openImageView: ImageView? = null
    private var webView: WebView? = null

    // Starts false, so the first tap takes the open branch; the flag only counts taps and is never
    // read back from the WebView's actual visibility.
    private var isOpen = false

    constructor(context: Context): super(context)
    {
        this.initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    {
        this.initLayout(context)
    }

    private fun initLayout(context: Context)
    {
        LayoutInflater.from(context).inflate(R.layout.show_audit_process_header_view, this)

        val openLayout: RelativeLayout? = this.findViewById<View>(R.id.open_layout) as? RelativeLayout
        this.openTextView = this.findViewById<View>(R.id.open_text_view) as? TextView
        this.openTextView?.text = LanguagesHelper.uiMyTaskWFProcessChart
        this.openImageView = this.findViewById<View>(R.id.open_image_view) as? ImageView
        this.webView = this.findViewById<View>(R.id.web_view) as? WebView

        openLayout?.setOnClickListener {
            this.isOpen = !this.isOpen
            if (this.isOpen){
                this@ShowAuditProcessHeaderView.openTextView?.setTextColor(Color.rgb(64,175,252))
                this@ShowAuditProcessHeaderView.openImageView?.setImageResource(R.mipmap.arrow_top_blue)
                this@ShowAuditProcessHeaderView.webView?.visibility = View.VISIBLE
            }
            else{
                this@ShowAuditProcessHeaderView.openTextView?.setTextColor(Color.BLACK)
                this@ShowAuditProcessHeaderView.openImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
                this@ShowAuditProcessHeaderView.webView?.visibility = View.GONE
            }
        }

        // JavaScript stays enabled for every page, including links followed through the client
        // below.
        this.webView?.settings?.javaScriptEnabled = true
        // Keep link navigation inside this WebView
        this.webView?.webViewClient = object: WebViewClient(){
            // Returning true for every URL stops the system from handing the link to another app;
            // a non-empty URL is loaded again in this same view, and a null or empty one is
            // dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url?.run {
                    if (this.isNotEmpty()){
                        view?.loadUrl(url)
                    }
                }
                return true
            }
        }

        // Stop parent views from intercepting touches while the WebView is scrolled
        this.webView?.setOnTouchListener { v, event ->
            this@ShowAuditProcessHeaderView.webView?.requestDisallowInterceptTouchEvent(true)
            // Returning false leaves the event unconsumed, so the WebView still receives it and
            // scrolls or handles taps itself.
            false
        }
    }

    public fun loadUrl(url: String)
    {
        this.webView?.loadUrl(url)
    }
}
