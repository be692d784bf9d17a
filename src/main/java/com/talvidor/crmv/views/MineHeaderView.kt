package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R

/** Head of the Mine tab: avatar (a tap opens the avatar actions), name and the current location. */
class MineHeaderView : RelativeLayout {
    private var avatarImageView: ImageView? = null
    private var nameTextView: TextView? = null
    private var locationTextView: TextView? = null
    private var avatarClickHandle: (() -> Unit)? = null
    // The default avatar follows the gender: 1 male, 2 female.
    private var defaultAvatar = R.mipmap.mine_male

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.mine_header_view, this)
        avatarImageView = findViewById(R.id.avatar_image_view)
        nameTextView = findViewById(R.id.name_text_view)
        locationTextView = findViewById(R.id.location_text_view)
        avatarImageView?.setImageResource(defaultAvatar)
        avatarImageView?.setOnClickListener { avatarClickHandle?.invoke() }
    }

    /** An empty url shows the default avatar. */
    fun setAvatar(url: String) {
        val imageView = avatarImageView ?: return
        if (url.isEmpty()) imageView.setImageResource(defaultAvatar)
        else Glide.with(context).load(url).placeholder(defaultAvatar).error(defaultAvatar).into(imageView)
    }

    fun setGender(gender: Int) {
        defaultAvatar = if (gender == 2) R.mipmap.mine_famale else R.mipmap.mine_male
        avatarImageView?.setImageResource(defaultAvatar)
    }

    fun setName(name: String) {
        nameTextView?.text = name
    }

    fun setLocation(location: String) {
        locationTextView?.text = location
    }

    fun bindAvatarClick(handle: () -> Unit) {
        avatarClickHandle = handle
    }
}
