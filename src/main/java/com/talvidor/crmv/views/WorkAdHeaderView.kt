package com.talvidor.crmv.views

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.WorkAdPictureModel

/** The banner above the work menu (menu/workImage): one page per picture; a tap hands on the picture's url. */
class WorkAdHeaderView : FrameLayout {
    private val viewPager = ViewPager(context)
    private var modelList = listOf<WorkAdPictureModel>()
    private var selectAdPictureHandle: ((String) -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DeviceHelper.getPixel(context, 150f))
        addView(viewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = modelList.size
            override fun isViewFromObject(view: View, any: Any) = view === any
            override fun getItemPosition(any: Any) = POSITION_NONE
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val model = modelList[position]
                val imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                Glide.with(context).load(if (model.filePath.isEmpty()) null else UrlHelper.getFileAddress(model.filePath))
                        .placeholder(R.mipmap.default_image).into(imageView)
                imageView.setOnClickListener { selectAdPictureHandle?.invoke(model.url) }
                container.addView(imageView)
                return imageView
            }
            override fun destroyItem(container: ViewGroup, position: Int, any: Any) = container.removeView(any as View)
        }
    }

    fun setModelList(modelList: List<WorkAdPictureModel>) {
        this.modelList = modelList
        viewPager.adapter?.notifyDataSetChanged()
    }

    fun bindSelectAdPicture(handle: (String) -> Unit) {
        selectAdPictureHandle = handle
    }
}
