/*
 * Renders a form field whose value is a JSON array of attached files. Entries named as images or
 * videos become thumbnails in a grid of five per row, and all others become underlined name rows
 * below that grid. setModel stores the model, sets the required mark, arrow, title colour and
 * split line, then calls showFile, which removes the views it added last time and builds them
 * again. The title, arrow and plBtn all call the navigation callback. Thumbnails and name rows
 * pass the resolved file string to the big-picture callback. Both callbacks are read at click
 * time, so they can be bound before or after setModel.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel
import org.json.JSONObject
import kotlin.concurrent.thread

class FormFieldViewNewImage : RelativeLayout {

    private var requiredMarkTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var rightImageView: ImageView? = null
    private var bottomSplitLineView: View? = null
    /**
     * Container that holds every generated file view; plBtn sits inside it and is resized by
     * showFile to span the generated content.
     */
    var showImageContentView: RelativeLayout? = null
    var plBtn: Button? = null


    private var clickHandle: (() -> Unit)? = null
    /**
     * Shared by the title, plBtn and arrow listeners set up in initLayout.
     */
    private var clickNavHandle: (() -> Unit)? = null
    private var updateModelData: ((String, FormFieldViewModel) -> Unit)? = null
    private var showBigPictureHandle: ((String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initLayout(context)
    }

    /**
     * Records every view showFile adds, play labels included, so the next call removes exactly
     * those and leaves the inflated children in place.
     */
    private val listImageViewArr = ArrayList<View>()
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.form_field_view_new_image, this)

        requiredMarkTextView =
            findViewById<View>(R.id.required_mark_text_view) as? TextView
        titleTextView =
            findViewById<View>(R.id.title_text_view) as? TextView
        titleTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                clickNavHandle?.invoke()
            }
        })
        showImageContentView = findViewById<View>(R.id.content_layout_image) as? RelativeLayout
        // This is a hard cast, unlike the other lookups, so inflation throws if the container or a
        // Button with this id is missing from the layout.
        plBtn = showImageContentView?.findViewById<View>(R.id.plBtn) as Button
        plBtn?.setOnClickListener(object :OnClickListener {
            override fun onClick(view: View?) {
                clickNavHandle?.invoke()
            }
        })
        rightImageView =
            findViewById<View>(R.id.right_image_view) as? ImageView
        rightImageView?.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                clickNavHandle?.invoke()
            }
        })
        bottomSplitLineView =
            findViewById(R.id.bottom_split_line_view)
    }

    private var model: FormFieldViewModel? = null
    fun getModel(): FormFieldViewModel? {
        return this.model
    }

    fun setModel(model: FormFieldViewModel) {
        this.model = model

        // The mark shows when either the field itself or a required condition demands a value.
        requiredMarkTextView?.visibility =
            if (model.fieldModel.required || model.isRequiredOfRequiredCondition) View.VISIBLE else View.GONE
        // The arrow appears only for editable fields that have no mask field JSON.
        rightImageView?.visibility = if (!model.readOnly && model.maskFieldJSON == null) View.VISIBLE else View.GONE
        titleTextView?.text = model.title
        if (model.readOnly) {
            titleTextView?.setTextColor(resources.getColor(R.color.form_field_title_text_color))
        } else {
            titleTextView?.setTextColor(resources.getColor(R.color.field_input_title))
        }
        bottomSplitLineView?.visibility = if (model.hideSplitLine) View.GONE else View.VISIBLE

        // Runs last, after the header views are set up, and rebuilds the file views from the new
        // model.
        showFile(model)
    }

    public fun bindClick(handle: () -> Unit) {
        this.clickHandle = handle
    }

    public fun bindNavClick(handle: () -> Unit) {
        this.clickNavHandle = handle
    }

    public fun bindShowBigPicture(handle: ((String) -> Unit)) {
        this.showBigPictureHandle = handle
    }


    /**
     * Returns the frame that getFrameAtTime picks with no time argument, read from the URL with an
     * empty header map. An IllegalArgumentException from setDataSource yields null. Other runtime
     * exceptions still propagate after release, which is why the caller at the thumbnail thread
     * catches RuntimeException.
     */
    public fun getNetVideoBitmap(videoUrl: String?): Bitmap? {
        var bitmap: Bitmap?=null
        var retriever: MediaMetadataRetriever = MediaMetadataRetriever();
        try {
            //根据url获取缩略图
            retriever.setDataSource(videoUrl, HashMap())
            //得到第一帧图片
            bitmap = retriever.getFrameAtTime()

        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } finally {
            // Runs on every path, so the retriever's native resources are freed even when reading
            // fails.
            retriever.release();
        }
        return bitmap
    }

    //处理文件，是一个json数组
    private fun showFile(model: FormFieldViewModel) {
        //先清空，如果再次进入编辑页面，由于view是复用的，会保存原njson-file的残留数据
        listImageViewArr.forEach {
            showImageContentView?.removeView(it)
            if (it is TextView) {
                print("gggg")
            }
        }
        // Clearing here stops a later call from removing views that are already gone.
        listImageViewArr.clear()

        //根据图片数量布局
        if (model.showFileList.size > 0) {
            // The files to lay out come from parsing the value string, while showFileList only
            // gates this block and resolves names later.
            val mutableJSONList = model.value.toString().toJSONArray().toJSONList().toMutableList()

            val listImage = java.util.ArrayList<JSONObject>()
            val listText = java.util.ArrayList<JSONObject>()

            // Entries go into image or text lists by the extension of name, or of orgName when
            // name is absent. The match is case-sensitive, so "a.PNG" or "b.mov" lands in
            // listText, and an entry with neither key is skipped.
            mutableJSONList.forEach {
                if (it.has("name")) {
                    if (it.get("name").toString().endsWith(".png") || it.get("name").toString()
                            .endsWith(".jpg") ||
                        it.get("name").toString().endsWith(".jpeg") || it.get("name").toString()
                            .endsWith(".mp4") ||
                        it.get("name").toString().endsWith(".MOV")
                    ) {
                        listImage.add(it)
                    } else {
                        listText.add(it)
                    }
                } else if (it.has("orgName")) {
                    if (it.get("orgName").toString().endsWith(".png") || it.get("orgName")
                            .toString().endsWith(".jpg") ||
                        it.get("orgName").toString().endsWith(".jpeg") || it.get("orgName")
                            .toString().endsWith(".mp4") ||
                        it.get("orgName").toString().endsWith(".MOV")
                    ) {
                        listImage.add(it)
                    } else {
                        listText.add(it)
                    }
                }

            }

            // y ends as the bottom of the image grid, y_Text as the bottom of the last name row.
            var y = 0f
            var y_Image = 0f
            var y_Text = 0f
            // top offset where the file name rows start, below the images
            var y_TextStart = 0f
            if (listImage.size > 0) {

                listImage.forEachIndexed { index, jsonObject ->
                    val imageFile = ImageView(context)
                    listImageViewArr.add(imageFile)
                    var nameOut = ""
                    if (jsonObject.has("name")) {
                        nameOut = jsonObject.get("name").toString()
                    } else if (jsonObject.has("orgName")) {
                        nameOut = jsonObject.get("orgName").toString()
                    }
                    // Swaps the bare name for its showFileList entry. If none matches, the bare
                    // name is kept.
                    nameOut = model.showFileUrl(nameOut)
                    //根据文件名称获取文件，数量少的时候可以放在主线程，数量多的时候可以单独放在一个线程
                    if (nameOut.endsWith(".png") || nameOut.endsWith(".jpg") || nameOut.endsWith("jpeg")){
                        // Images load through Glide with a placeholder; the video branch needs a
                        // decoded frame instead.
                        Glide.with(context).load(nameOut).placeholder(R.mipmap.default_image).into(imageFile)
                    }else if(nameOut.endsWith(".mp4") || nameOut.endsWith(".MOV")) {
                        // Fetching a frame can block on the network, so it runs off the main
                        // thread, and post hands the bitmap, or null, back to the UI thread.
                        thread {
                            val bitmap = try { getNetVideoBitmap(nameOut) } catch (e: RuntimeException) { null }
                            imageFile.post { imageFile.setImageBitmap(bitmap) }
                        }
                    }

                    //设置图片的布局
                    val imageOfWidth = getFileWidth()
                    val imageOfHeight = imageOfWidth * 1.5f
                    // Column is index % 5 and row is index / 5, each cell stepping by its size
                    // plus 10. Example: a device width of 400 gives width (400 - 90) / 5 = 62 and
                    // height 93. Index 7 then sits at x = 72 * 2 = 144 and top = 103 * 1 = 103,
                    // making y = 196.
                    val imageOfx = (imageOfWidth + 10.toFloat()) * (index % 5)

                    // Overwritten on each pass; indices rise, so the last one gives the bottom of
                    // the final row.
                    y = (imageOfHeight + 10.toFloat()) * (index / 5) + imageOfHeight
                    y_Image = y

                    var imageLayoutParams =
                        LayoutParams(getPxi(imageOfWidth), getPxi(imageOfHeight))
                    imageLayoutParams.leftMargin = getPxi(imageOfx)
                    imageLayoutParams.topMargin = getPxi((imageOfHeight + 10.toFloat()) * (index / 5))
                    showImageContentView?.addView(imageFile, imageLayoutParams)

                    if(nameOut.endsWith(".mp4") || nameOut.endsWith(".MOV")){
                        //显示播放文字
                        val playButton = TextView(context)
                        playButton.text = "播放"
                        playButton.setTextColor(resources.getColor(R.color.operation_title_color))
                        playButton.gravity = Gravity.CENTER
                        listImageViewArr.add(playButton)

                        // Reusing the thumbnail's params places the label exactly over it. Adding
                        // it after the image draws it on top.
                        showImageContentView?.addView(playButton, imageLayoutParams)
                    }


                    imageFile.setOnClickListener {
                        showBigPictureHandle?.invoke(nameOut)
                    }
                }
            }
            // Name rows begin at the bottom of the image grid, or at 0 when there are no images.
            y_TextStart = y_Image
            if (listText.size > 0) {
                listText.forEachIndexed { index, jsonObject ->
                    val textFile = TextView(context)
                    listImageViewArr.add(textFile)
                    var nameOut = ""
                    if (jsonObject.has("name")) {
                        nameOut = jsonObject.get("name").toString()
                    } else if (jsonObject.has("orgName")) {
                        nameOut = jsonObject.get("orgName").toString()
                    }
                    nameOut = model.showFileUrl(nameOut)
                    //设置文字的布局
                    val textWidth = getFileWidthFile()
                    val textHeight = 50f
                    // Each row is 50 tall with a gap of 10. Example: with a start of 196, index 2
                    // gets top 2 * 60 + 196 = 316 and bottom 366.
                    val y_TextTop = index * (textHeight + 10f) + y_TextStart
                    var textLayoutParams =
                        LayoutParams(getPxi(textWidth), getPxi(textHeight))
                    y_Text = textHeight + y_TextTop
                    textLayoutParams.leftMargin = getPxi(20f)
                    textLayoutParams.topMargin = getPxi(y_TextTop)
                    showImageContentView?.addView(textFile, textLayoutParams)

                    // The label reads orgName, or name when orgName is missing, while the click
                    // uses nameOut.
                    var nameStr = if (jsonObject.has("orgName")) jsonObject.get("orgName").toString() else jsonObject.get("name").toString()
                    var content = SpannableString(nameStr)
                    content.setSpan(UnderlineSpan(), 0, content.length, 0)
                    textFile.text = content
                    textFile.setOnClickListener {
                        showBigPictureHandle?.invoke(nameOut)
                    }
                }
            }
            // plBtn takes the height of whichever list reaches lower. When showFileList is empty
            // this block is skipped, so old views are removed but the height stays as it was.
            plBtn?.getLayoutParams()?.height = getPxi(maxOf(y, y_Text))

        }
    }

    private fun getFileWidth(): Float {
        // The 90 is subtracted and the division by 5 done on integers before conversion, so the
        // width is truncated to a whole number.
        return ((DeviceHelper.getWidth(context) - 50 - 40) / 5).toFloat()
    }
    private fun getFileWidthFile(): Float {
        return (DeviceHelper.getWidth(context) - 40).toFloat()
    }
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }

}
