/*
 * Full-screen image viewer that shows either one zoomable picture or a swipeable set of them, and
 * hides itself rather than being removed. setImage uses the single PhotoView from the layout and
 * hides the pager. setImages builds one PhotoView per path and hands them to a pager adapter that
 * is created on first use and refilled afterwards. Both modes load through Glide with the same
 * placeholder.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.LookImageAdapter
import uk.co.senab.photoview.PhotoView

class ShowBigPictureView : RelativeLayout {

    private var closeBtn: TextView? = null
    private var viewPager: ViewPager? = null
    private var adapter: LookImageAdapter? = null
    private var photoView: PhotoView? = null
    /**
     * Path of the image last passed to setImage; pager mode leaves it unchanged.
     */
    var photoUrl = ""

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        // Inflating with this as root attaches the layout and returns this view, so the lookups on
        // view and the later lookup on this search the same tree.
        val view = LayoutInflater.from(context).inflate(R.layout.show_big_picture_view, this)
        viewPager = view.findViewById(R.id.view_pager1) as ViewPager?
        closeBtn = view.findViewById(R.id.close_btn) as TextView?
        closeBtn?.setOnClickListener {
            visibility = View.GONE
        }
        photoView = findViewById(R.id.photo_view) as PhotoView?
        photoView?.setOnViewTapListener { _, _, _ ->
            visibility = View.GONE
        }
        photoView?.setOnLongClickListener(BigPictureLongClickListener(this,context))

    }

    fun setImage(path: String) {
        photoView?.visibility = View.VISIBLE
        viewPager?.visibility = View.GONE
        this.photoUrl = path
        // photoUrl is recorded before this check, so it updates even when the layout has no photo
        // view.
        if (photoView == null) {
            return
        }
        Glide.with(context).load(path).placeholder(R.mipmap.default_image).into(photoView!!)
    }

    fun setImages(path: List<String>, current: Int) {
        photoView?.visibility = View.GONE
        viewPager?.visibility = View.VISIBLE
        // Fresh PhotoViews are built on every call, one per path, each with its own long-click
        // listener and Glide load.
        val photoViews = mutableListOf<PhotoView>()
        for (p in path) {
            val imageView = PhotoView(context)
            imageView.setOnLongClickListener(BigPictureImageLongClickListener(this))
            Glide.with(context).load(p).placeholder(R.mipmap.default_image).into(imageView)
            photoViews.add(imageView)
        }
        // The adapter is built only once and afterwards refilled through setdata, so the pager
        // keeps the same adapter across calls.
        if (adapter == null) {
            adapter = LookImageAdapter(photoViews)
            viewPager?.adapter = adapter
        } else {
            adapter?.setdata(photoViews)
        }
        // Set after the data so the position refers to the new list; for example, three paths with
        // current 2 open on the third image.
        viewPager?.currentItem = current

    }

}
