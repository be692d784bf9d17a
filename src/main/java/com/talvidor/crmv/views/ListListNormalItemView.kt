/*
 * Renders one list row from a ListListItemModel. setModel fills the texts and colours, the icon,
 * an optional checkbox and an optional quantity control, and whether the content text is collapsed
 * or expanded. The expanded state lives in model.isShowContent. The arrow click flips it and
 * resizes the text, and setModel applies it again when the row is rebound. visibleContentLayout
 * reads model.fourthVal, so it gives a useful answer only after setModel. Outside code hears about
 * changes through the handlers given to bindItemShowContent and bindNumBlock.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.strWidth
import com.talvidor.crmv.viewModels.ListListItemModel

class ListListNormalItemView : LinearLayout {

    private var checkLayout: RelativeLayout? = null
    private var checkImageView: ImageView? = null
    private var contentLayout: RelativeLayout? = null
    private var moduleImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var addNumView: AddNumView? = null
    private var subtitleTextView: TextView? = null
    private var rightTextView: TextView? = null
    private var contentTextView: TextView? = null
    private var splitColorBarView: View? = null
    private var showContentImageView: ImageView? = null
    private var secondLayout: LinearLayout? = null
    private var subtitle2TextView: TextView? = null
    private var right2TextView: TextView? = null
    /**
     * Stays null until setModel runs, so a click on the arrow before the first bind does nothing.
     */
    private var model: ListListItemModel? = null
    /**
     * Filled by bindNumBlock. AddNumView calls through this field, so a handler bound after
     * inflation still receives the values.
     */
    private var updateNumBlock: ((String) -> Unit)? = null
    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private var showContentHandler: ((Boolean) -> Unit)? = null
    private fun initLayout(context: Context) {
        LayoutInflater.from(context)
                .inflate(R.layout.list_list_normal_item_view, this)

        checkLayout = findViewById<View>(R.id.check_layout) as? RelativeLayout
        checkImageView = findViewById<View>(R.id.check_image_view) as? ImageView
        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
        moduleImageView = findViewById<View>(R.id.module_image_view) as? ImageView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        addNumView = findViewById(R.id.add_num_view)
        // The lambda reads updateNumBlock when AddNumView fires, not when it is registered, so a
        // later bindNumBlock call takes effect and a missing handler is skipped.
        addNumView?.bindNumBlock {
            updateNumBlock?.invoke(it)
        }
        subtitleTextView = findViewById<View>(R.id.subtitle_text_view) as? TextView
        rightTextView = findViewById<View>(R.id.right_text_view) as? TextView
        secondLayout=findViewById<View>(R.id.second_layout) as? LinearLayout
        subtitle2TextView=findViewById<View>(R.id.subtitle2_text_view) as? TextView
        right2TextView=findViewById<View>(R.id.right2_text_view) as? TextView
        contentTextView = findViewById<View>(R.id.content_text_view) as? TextView
        showContentImageView = findViewById<View>(R.id.show_content_image_view) as? ImageView
        splitColorBarView = findViewById(R.id.split_color_bar_view)
        showContentImageView?.setOnClickListener {
            model?.let { item ->
                item.isShowContent = !item.isShowContent
                if (item.isShowContent) {
                    val params = contentTextView?.layoutParams
                    // WRAP_CONTENT lets the text grow to its full height. The params are assigned
                    // back because changing the height field alone does not relayout the view.
                    params?.height= LinearLayout.LayoutParams.WRAP_CONTENT
                    params.let {
                        contentTextView?.layoutParams=it
                    }
                    showContentImageView?.setImageResource(R.mipmap.arrow_top_blue)
                } else {
                    val params = contentTextView?.layoutParams
                    // The collapsed height is 30dp, converted to pixels for the current density.
                    params?.height= getPxi(30f)
                    params.let {
                        contentTextView?.layoutParams=it
                    }
                    showContentImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
                }
                // Runs after the layout and the arrow image are updated, and receives the new
                // state.
                showContentHandler?.invoke(item.isShowContent)
            }

        }
    }

    //设置模型, 设置显示图标
    fun setModel(model: ListListItemModel, isShow: Boolean= false) {
        this.model = model
        // isShow defaults to false, which hides the quantity control. When it is shown, it starts
        // from thirdVal, the same value shown in rightTextView.
        if(isShow){
            addNumView?.visibility = LinearLayout.VISIBLE
            addNumView?.setNumText(model.thirdVal)
        }else{
            addNumView?.visibility = LinearLayout.GONE
        }
        // The checkbox image is updated only in check mode. Otherwise the whole check layout is
        // hidden and its old image does not matter.
        checkLayout?.visibility = if(model.isCheck) LinearLayout.VISIBLE else LinearLayout.GONE
        if(model.isCheck){
            checkImageView?.setImageResource(if(model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
        }
        moduleImageView?.visibility = if(model.isLogoHidden) LinearLayout.GONE else LinearLayout.VISIBLE

        titleTextView?.setText(model.firstVal)
        subtitleTextView?.setText(model.secondVal)
        rightTextView?.setText(model.thirdVal)
        subtitle2TextView?.setText(model.fourthVal)
        right2TextView?.setText(model.fifthVal)
        // The content text shows the same fourthVal as subtitle2TextView.
        contentTextView?.setText(model.fourthVal)
        // A rowColor of 0 means no custom colour. Since 0 is also the fully transparent colour
        // int, transparent text cannot be requested this way.
        if(model.rowColor != 0){
            titleTextView?.setTextColor(model.rowColor)
            subtitleTextView?.setTextColor(model.rowColor)
            rightTextView?.setTextColor(model.rowColor)
            subtitle2TextView?.setTextColor(model.rowColor)
            right2TextView?.setTextColor(model.rowColor)
            contentTextView?.setTextColor(model.rowColor)
        }
        else{
            titleTextView?.setTextColor(Color.BLACK)
            subtitleTextView?.setTextColor(Color.GRAY)
            rightTextView?.setTextColor(Color.GRAY)
            subtitle2TextView?.setTextColor(Color.GRAY)
            right2TextView?.setTextColor(Color.GRAY)
            contentTextView?.setTextColor(Color.GRAY)
        }
        if (!model.imageUrl.isNullOrEmpty()) {
            Glide.with(context).load("${model.imageUrl}")
                    .placeholder(R.mipmap.default_image).into(moduleImageView)
        } else {
            // Clearing the view cancels any pending Glide load, so a recycled row does not later
            // receive the image for the previous item's url on top of the module icon.
            moduleImageView?.let { Glide.clear(it) }
            moduleImageView?.setImageResource(ModuleHelper.getModuleIcon(model.moduleId))
        }
        // 已展开
        if (model.isShowContent) {
            val params = contentTextView?.layoutParams
            params?.height= LinearLayout.LayoutParams.WRAP_CONTENT
            params.let {
                contentTextView?.layoutParams=it
            }
            showContentImageView?.setImageResource(R.mipmap.arrow_top_blue)
        } else {
            val params = contentTextView?.layoutParams
            params?.height= getPxi(30f)
            params.let {
                contentTextView?.layoutParams=it
            }
            showContentImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
        }
    }
    /**
     * 盖加载是否显示展开项
     * @param isVisible Boolean
     */
    fun visibleSecondLayout(isVisible: Boolean){
        // Only the visibility changes. The contents were already filled by setModel.
        secondLayout?.run {
            visibility = if (isVisible) VISIBLE else GONE
        }
    }
    /**
     * 盖加载是否显示缩略
     * @param isVisible Boolean
     */
    fun visibleContentLayout(isVisible: Boolean){
        contentTextView?.run {
            visibility = if (isVisible) VISIBLE else GONE
        }
        // The width comes from strWidth(13f) on fourthVal. It is 0 when no model is bound or
        // fourthVal is null, which hides the arrow.
        val len =model?.fourthVal?.let { it.strWidth(13f) } ?: 0
        // Available width is the screen width minus 160. For example, a 1080-wide screen gives
        // 920.
        val width =(DeviceHelper.getWidth(context)-160).toFloat()
        // The arrow appears only when the text needs at least about two lines. With the 920 width
        // above, that means len of 1840 or more.
        if(isVisible && len >= 2*width){
            showContentImageView?.visibility= View.VISIBLE
        }else{
            showContentImageView?.visibility= View.GONE
        }

    }
    /**
     * 绑定展开内容事件
     * @param handler Function1<Boolean, Unit>
     */
    fun bindItemShowContent(handler: (Boolean) -> Unit) {
        showContentHandler = handler
    }
    /**
     * 绑定设置数量事件
     * @param handler Function1<String, Unit>
     */
    fun bindNumBlock(handler: (String) -> Unit) {
        updateNumBlock = handler
    }
    /**
     * 获取Px
     * @param dpValue Float
     * @return Int
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context,dpValue)
    }


}
