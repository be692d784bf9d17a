package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R

/** Head of the version page: the app's logo, name and installed version. */
class VersionInfoHeaderView : RelativeLayout {
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.version_info_header_view, this)
        findViewById<TextView>(R.id.name_text_view)?.setText(R.string.app_name)
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        findViewById<TextView>(R.id.version_text_view)?.text = "v$versionName"
    }
}
