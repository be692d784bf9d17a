package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.talvidor.crmv.R

/**
 * 收款码: shows the payment code image of a record over the screen; a tap closes it.
 */
class PayMoneyCodeView : RelativeLayout {
    private var codeImageView: ImageView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.pay_money_code_view, this)
        codeImageView = findViewById(R.id.code_image_view)
        setOnClickListener { visibility = View.GONE }
    }

    fun setImage(url: String) {
        Glide.with(context).load(url).placeholder(R.mipmap.default_image).into(codeImageView)
    }
}
