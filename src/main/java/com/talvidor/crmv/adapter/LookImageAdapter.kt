package com.talvidor.crmv.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import uk.co.senab.photoview.PhotoView

/** Pages of the big-picture pager, one PhotoView each. */
class LookImageAdapter(private var photoViews: List<PhotoView>) : PagerAdapter() {

    fun setdata(photoViews: List<PhotoView>) {
        this.photoViews = photoViews
        notifyDataSetChanged()
    }

    override fun getCount() = photoViews.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoView = photoViews[position]
        (photoView.parent as? ViewGroup)?.removeView(photoView)
        container.addView(photoView)
        return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    // Pages are replaced wholesale by setdata, so every old page is dropped.
    override fun getItemPosition(obj: Any) = POSITION_NONE
}
