/*
 * Renders one form field as a RelativeLayout: a title row with a required mark, and a content area
 * rebuilt from a FormFieldViewModel as text, as a file grid with a document list, or as a change
 * table. setModel is the single entry point; it refreshes the header, then hands off to
 * showString, showFile or showTable according to the model's show type. Clicks on the title,
 * content, clear, call, navigation and file views are forwarded to lambdas registered through the
 * bind methods, and an unbound one makes that click do nothing. For editable text and number
 * fields, clickEvent swaps the content for an inline EditText. quickEditIndex marks that state so
 * a rebind with the same index keeps the editor, and quickEditEndEdit tears it down and reports
 * the text through the complete-editing handler.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaMetadataRetriever
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.DataModifyRecylerAdapter
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.viewModels.FormFieldViewModel

import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Both constructors inflate the same layout into this view, so every child reference is ready once
 * construction ends.
 */
class FormFieldView : RelativeLayout {

    /**
     * The model last passed to setModel; the clear and empty listeners change it in place and then
     * rebind it.
     */
    private var model : FormFieldViewModel? =null

    private var requiredMarkTextView : TextView? = null
    private var titleTextView : TextView? = null
    private var contentLayout : RelativeLayout? = null
    private var clearImageView :  ImageView? = null
    private var emptyTextView :  TextView? = null
    private var callImageView :  ImageView? = null
    private var rightImageView : ImageView? = null
    private var bottomSplitLineView : View? =null

    /**
     * Set through the bind methods and always invoked with ?., so a handler that was never bound
     * turns its click into a no-op.
     */
    private var clearHandle : (() -> Unit)? = null
    private var callHandle : (() -> Unit)? = null
    private var clickHandle : (()-> Unit)? = null
    private var clickTitleHandler : (() -> Unit)? = null
    private var clickNavHandle : (()-> Unit)? = null
    /**
     * Inline editor state: quickEditIndex holds the index of the model being edited and is
     * non-null only between openQuickEditing and quickEditEndEdit, while quickEditText is the
     * EditText shown during that time.
     */
    private var quickEditText : EditText? = null
    private var quickEditIndex : Int? = null

    fun getModel(): FormFieldViewModel? {
        return model
    }

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context,attrs) {
        initLayout(context)
    }

    /**
     * Inflates into this view itself and caches the children; the listeners set here read
     * this.model when clicked, so they act on whatever model was bound last.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.form_field_view, this)

        this.requiredMarkTextView =findViewById(R.id.required_mark_text_view)
        this.titleTextView = findViewById(R.id.title_text_view)
        this.contentLayout = findViewById(R.id.content_layout)
        this.clearImageView = findViewById(R.id.clear_image_view)
        this.emptyTextView = findViewById(R.id.batch_empty_text_view)
        this.callImageView = findViewById(R.id.call_image_view)
        this.rightImageView = findViewById(R.id.right_image_view)
        this.bottomSplitLineView = findViewById(R.id.bottom_split_line_view)

        // Clearing nulls the value and rebinds the same model, so the content collapses to its
        // empty state before the clear handler is told.
        this.clearImageView?.setOnClickListener {
            this.model?.setFieldValue(null);
            this.model?.let {
                this.setModel(it)
                clearHandle?.invoke()
            }
        }

        this.emptyTextView?.text = LanguagesHelper.uiFormSetEmpty
        // Toggles the batch empty flag. Switching it on also nulls the value, while switching it
        // off does not restore any earlier value; either way the view is rebound and the clear
        // handler fires.
        this.emptyTextView?.setOnClickListener {
            this.model?.let {
                it.isBatchEmpty = !it.isBatchEmpty
                if(it.isBatchEmpty){
                    it.setFieldValue(null)
                }
                this.setModel(it)
                clearHandle?.invoke()
            }
        }

        this.callImageView?.setOnClickListener { callHandle?.invoke() }

    }

    fun setModel(model: FormFieldViewModel){
        this.model =model;

        // The mark shows when the field is required outright or through a required condition.
        requiredMarkTextView?.visibility =
                if(model.fieldModel.required || model.isRequiredOfRequiredCondition) View.VISIBLE
                else View.GONE
        // The right-hand icon is hidden for read-only fields and for masked ones, that is,
        // whenever maskFieldJSON is present.
        rightImageView?.visibility = if(model.readOnly || model.maskFieldJSON!=null) View.GONE
        else View.VISIBLE;

        titleTextView?.text = model.title

        if(model.fieldModel.isExternalLinks){
            titleTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            titleTextView?.setOnClickListener {
                clickTitleHandler?.invoke()
            }
        }else{
            titleTextView?.setTextColor(resources.getColor(R.color.form_field_title_text_color))
        }

        bottomSplitLineView?.visibility = if(model.hideSplitLine) View.GONE else View.VISIBLE;

        // While this same field is being edited inline, the header updates above still apply, but
        // the content is not rebuilt. The EditText and its typed text survive the rebind; focus is
        // only requested again.
        if(quickEditIndex!=null && quickEditIndex == model.index){
            quickEditText?.requestFocus()
            return
        }

        // Binding a different index drops the editor without calling the complete-editing handler,
        // and the show functions below then discard its view.
        quickEditIndex = null;
        quickEditText = null

        // Show types other than these three leave the content area and icons as the previous
        // binding set them.
        when(model.showType){
            FormFieldViewModel.ShowType.STRING -> showString(model)
            FormFieldViewModel.ShowType.FILE -> showFile(model)
            FormFieldViewModel.ShowType.TABLE -> showTable(model)
            else -> {}
        }

    }
    /**
     * Only non-read-only text and number fields enter inline editing; any other model makes this
     * call do nothing.
     */
    fun clickEvent() {
        this.model?.let{
                if(!it.readOnly
                        && (it.fieldModel.xtype == FieldModel.FieldType.TEXT_FIELD || it.fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD)) {
                    openQuickEditing(it);
                    return
                }
        }
    }

    fun bindClick(handle :()-> Unit) {
        clickHandle = handle
    }

    fun bindNavClick(handle :()-> Unit) {
        clickNavHandle = handle
    }

    fun bindClickTitle(handler: () -> Unit) {
        clickTitleHandler = handler
    }

    fun bindClear(handle: () -> Unit) {
        clearHandle = handle
    }

    fun bindCall(handle: () -> Unit) {
        callHandle = handle
    }

    private var showBigPictureHandle : ((String)->Unit)? = null;
    fun bindShowBigPicture(handle: (String)->Unit){
        showBigPictureHandle = handle
    }

    private var completeEditingHandler : ((String) -> Unit)? = null
    fun bindCompleteEditing(handler: (String) -> Unit){
        completeEditingHandler = handler
    }

    /**
     * An empty showString collapses the header to a 50-high line with size 16 text and no bottom
     * margin. Otherwise the title shrinks to 20 high at size 13 with a 10 bottom margin so the
     * content fits below. The test uses showString even though the rows come from value.
     */
    private fun showTable(model : FormFieldViewModel){
        contentLayout?.removeAllViews()

        if(model.showString.isEmpty()) {
            requiredMarkTextView?.layoutParams?.height = 50.pxi
            requiredMarkTextView?.setTextSize(16f)
            titleTextView?.layoutParams?.height = 50.pxi
            titleTextView?.setTextSize(16f)

            val lp = contentLayout?.layoutParams as? LayoutParams
            lp?.bottomMargin = 0

            clearImageView?.visibility = GONE;
            callImageView?.visibility = GONE;

        } else {

            requiredMarkTextView?.layoutParams?.height = 20.pxi
            requiredMarkTextView?.setTextSize(14f)
            titleTextView?.layoutParams?.height = 20.pxi
            titleTextView?.setTextSize(13f)

            val lp = contentLayout?.layoutParams as? LayoutParams
            lp?.bottomMargin = 10.pxi
            // The clear icon is offered only for editable, unmasked fields outside batch update;
            // the call icon only for read-only, unmasked phone or fixed-phone fields.
            clearImageView?.visibility = if(model.readOnly || model.isBatchUpdate || model.maskFieldJSON != null) GONE else VISIBLE

            callImageView?.visibility = if(model.readOnly && (model.fieldModel.isPhone || model.fieldModel.isFixedPhone)&&model.maskFieldJSON==null) VISIBLE else GONE

            // The value is parsed as a JSON array of objects, and a header object with the keys
            // fieldText, originalText and currentText is inserted at position 0. The adapter
            // therefore receives the header as its first row, so two changes become three rows.
            val jsonList = model.value.toString().toJSONArray().toJSONList().toMutableList()
            val header = listOf(
                    Pair("fieldText", "字段"),
                    Pair("originalText", "原始值"),
                    Pair("currentText", "申请值"))

            jsonList.add(0, header.toMap().toJSONObject())

            // A new vertical RecyclerView and adapter are built on every bind and added with
            // wrap-content size.
            RecyclerView(context).also { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(context).also { lm->
                    lm.orientation = LinearLayoutManager.VERTICAL
                }
                recyclerView.adapter = DataModifyRecylerAdapter(context).also {
                    it.setData(jsonList)
                }

                contentLayout?.addView(recyclerView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
        }
    }

    /**
     * Uses the same collapsed or expanded header rules as showTable, then picks the text layout by
     * field type and finally sets up the batch empty toggle.
     */
    private fun showString(model: FormFieldViewModel){

        contentLayout?.removeAllViews()

        if(model.showString.isEmpty()) {
            requiredMarkTextView?.layoutParams?.height = 50.pxi
            requiredMarkTextView?.setTextSize(16f)
            titleTextView?.layoutParams?.height = 50.pxi
            titleTextView?.setTextSize(16f)

            val lp = contentLayout?.layoutParams as? LayoutParams
            lp?.bottomMargin = 0

            clearImageView?.visibility = GONE;
            callImageView?.visibility = GONE;

        } else {

            requiredMarkTextView?.layoutParams?.height = 20.pxi
            requiredMarkTextView?.setTextSize(14f)
            titleTextView?.layoutParams?.height = 20.pxi
            titleTextView?.setTextSize(13f)

            val lp = contentLayout?.layoutParams as? LayoutParams
            lp?.bottomMargin = 10.pxi
            clearImageView?.visibility = if(model.readOnly || model.isBatchUpdate || model.maskFieldJSON != null) GONE else VISIBLE

            callImageView?.visibility = if(model.readOnly && (model.fieldModel.isPhone || model.fieldModel.isFixedPhone)&&model.maskFieldJSON==null) VISIBLE else GONE

            // A read-only location gets a fixed-width text plus a navigation button placed right
            // after it.
            if(model.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD && model.readOnly){
                val contentView = CustomCopyTextView(context);
                contentView.setText(model.showString);
                contentView.setTextSize(16f);
                if ( model.isUnqualified) {
                    contentView.setTextColor(Color.RED);
                } else {
                    contentView.setTextColor(Color.rgb(56, 166, 252));
                }

                // The width is the DeviceHelper width minus 100, through pxi. With a width of 390
                // that gives 290, which is also the button's left margin below, so the 60-wide
                // button starts where the text ends.
                var contentViewlp = LayoutParams(
                        ((DeviceHelper.getWidth(context) - 50 - 50))
                                .pxi,
                        LayoutParams.WRAP_CONTENT);

                contentLayout?.addView(contentView, contentViewlp)
                contentView.setOnClickListener {
                    clickHandle?.invoke()
                }

                val navButton = Button(context)
                navButton.text = "导航"
                navButton.setTextColor(Color.rgb(255, 255, 255));
                navButton.textSize = 12f;
                navButton.setBackgroundResource(R.drawable.nav_btn_shape)

                val navButtonlp = LayoutParams(
                        60.pxi,
                        30.pxi)
                navButtonlp.leftMargin = (DeviceHelper.getWidth(context) - 100).pxi
                navButtonlp.topMargin = (0).pxi
                contentLayout?.addView(navButton, navButtonlp);
                navButton.setOnClickListener {
                    clickNavHandle?.invoke()
                }

            } else {
                val contentView = CustomCopyTextView(context);
                contentView.setText(model.showString);


                // Red for unqualified values wins over the blue used for phones, HTML editor and
                // base URL fields; every other case is black.
                if (model.isUnqualified) {
                    contentView.setTextColor(Color.RED);
                } else if (model.fieldModel.isPhone || model.fieldModel.isFixedPhone ||model.fieldModel.xtype ==  FieldModel.FieldType.HTML_EDITOR_FIELD || model.fieldModel.xtype ==  FieldModel.FieldType.BASE_URL) {
                    contentView.setTextColor(Color.rgb(56, 166, 252));
                    if(model.fieldModel.xtype ==  FieldModel.FieldType.BASE_URL){
                        // Assigning flags replaces every paint flag, anti-aliasing included, which
                        // is why the next line turns it back on.
                        contentView.paint.flags =  Paint.UNDERLINE_TEXT_FLAG; //下划线
                        contentView.paint.isAntiAlias = true //抗锯齿
                    }
                } else {
                    contentView.setTextColor(Color.BLACK);
                }
                contentView.setTextSize(16f);

                contentLayout?.addView(contentView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                contentView.setOnClickListener {
                    clickHandle?.invoke()
                }
            }
        }


        // The toggle appears only for editable fields in batch update, and its label and
        // background follow isBatchEmpty. showFile hides it, and showTable leaves it as it was.
        if(!model.readOnly && model.isBatchUpdate){
            emptyTextView?.visibility = VISIBLE;
            emptyTextView?.text = if(model.isBatchEmpty) LanguagesHelper.uiFormEmpty else  LanguagesHelper.uiFormSetEmpty
            emptyTextView?.background = resources.getDrawable(if(model.isBatchEmpty) R.drawable.batch_vacant_shape else R.drawable.batch_empty_shape)
        } else {
            emptyTextView?.visibility = View.GONE
        }
    }

    /**
     * Opens the URL with an empty header map and takes a frame, which is network I/O, so showFile
     * calls it on a worker thread. Only IllegalArgumentException is caught here, which is why the
     * caller also catches RuntimeException. The retriever is released in every case, and null
     * comes back when no frame was read.
     */
    fun getNetVideoBitmap(videoUrl: String?): Bitmap? {
        var bitmap: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try { // 根据url获取缩略图
            retriever.setDataSource(videoUrl, HashMap<String, String>())
            // 获得第一帧图片
            bitmap = retriever.frameAtTime
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        return bitmap
    }

    /**
     * Splits the value's file entries into media, drawn as a grid of thumbnails, and documents,
     * listed below the grid as underlined names. The clear, empty and call controls are hidden for
     * every file field.
     */
    private fun showFile(model: FormFieldViewModel){
        clearImageView?.visibility = GONE;
        emptyTextView?.visibility = GONE;
        callImageView?.visibility = GONE;
        contentLayout?.removeAllViews()
        if(model.showFileList.isEmpty()){
            requiredMarkTextView?.layoutParams?.height = 50.pxi
            requiredMarkTextView?.setTextSize(16f)
            titleTextView?.layoutParams?.height = 50.pxi
            titleTextView?.setTextSize(16f)

            val lp = contentLayout?.layoutParams as? LayoutParams
            lp?.bottomMargin = 0
        } else {
            requiredMarkTextView?.layoutParams?.height = 20.pxi
            requiredMarkTextView?.setTextSize(14f)
            titleTextView?.layoutParams?.height = 20.pxi
            titleTextView?.setTextSize(13f)

            val lp = contentLayout?.layoutParams as? LayoutParams
            lp?.bottomMargin = 10.pxi
            val fileJson : MutableList<JSONObject> = model.value.toString().toJSONArray().toJSONList().toMutableList()

            val imgFileJsonArray : ArrayList<JSONObject> = ArrayList()
            val docFileJsonArray : ArrayList<JSONObject> = ArrayList()
            // Each entry is classified by the extension of name, or of orgName when name is
            // absent. The match is case-sensitive, so photo.PNG goes to documents, and entries
            // with neither key are dropped.
            for(json in fileJson){
                if(json.has("name")){
                    if(json.get("name").toString().endsWith(".png") || json.get("name").toString().endsWith(".jpg") || json.get("name").toString().endsWith(".jpeg")
                            ||json.get("name").toString().endsWith(".mp4")||json.get("name").toString().endsWith(".MOV")
                    ){
                        imgFileJsonArray.add(json);
                    }else{
                        docFileJsonArray.add(json);
                    }
                } else if(json.has("orgName")){
                    if(json.get("orgName").toString().endsWith(".png") || json.get("orgName").toString().endsWith(".jpg") || json.get("orgName").toString().endsWith(".jpeg")
                            ||json.get("orgName").toString().endsWith(".mp4") ||json.get("orgName").toString().endsWith(".MOV")
                    ){
                        imgFileJsonArray.add(json);
                    }else{
                        docFileJsonArray.add(json);
                    }
                }
            }
            // imagefinalHeight ends as the bottom edge of the last thumbnail row and becomes the
            // top offset of the document list; with no images it stays 0.
            var imagefinalHeight = 0f;
            var docfinalHeight:Float = 0f;
            if(imgFileJsonArray.size > 0){

                for ((index, dic) in imgFileJsonArray.withIndex()) {
                    val imageView = ImageView(context)
                    var fileStr = ""
                    if (dic.has("name")) {
                        fileStr = dic["name"].toString()
                    } else if (dic.has("orgName")) {
                        fileStr = dic["orgName"].toString()
                    }
                    // The bare name is swapped for its showFileList entry.
                    fileStr = model.showFileUrl(fileStr)

                    // Rendering follows the resolved string's extension, not the classified name,
                    // so a media entry whose resolved string ends differently keeps an empty
                    // ImageView that still fills its grid cell.
                    if(fileStr.endsWith(".png")||fileStr.endsWith(".jpg")|| fileStr.endsWith("jpeg")){
                        Glide.with(context).load(fileStr).placeholder(R.mipmap.default_image).into(imageView);
                    }else if(fileStr.endsWith(".mp4")||fileStr.endsWith(".MOV")){
                        // The frame is fetched off the main thread and applied through post, since
                        // views may only be changed on the UI thread.
                        thread {
                            val bitmap  = try { getNetVideoBitmap(fileStr) } catch (e: RuntimeException) { null }
                            if (bitmap != null){
                                imageView.post{
                                    imageView.setImageBitmap(bitmap)
                                }
                            }
                        }
                    }
                    // Five cells per row, each 1.5 times as tall as wide, with gaps of 10. For a
                    // width of 390 a cell is 60 by 90; index 7 is column 2, row 1, so deltaX = 2 *
                    // 70 = 140 and deltaY = 1 * 100 = 100.
                    val imageWidth = getFileWidth()
                    val imageHeight = getFileWidth() * 1.5f
                    val deltaX = (index % 5).toFloat() * (imageWidth + 10.0f)
                    val deltaY = (index / 5).toFloat() * (imageHeight + 10.0f)

                    val imageLayoutParams  = LayoutParams(imageWidth.pxi,imageHeight.pxi)
                    imageLayoutParams.leftMargin = deltaX.pxi
                    imageLayoutParams.topMargin = deltaY.pxi
                    contentLayout?.addView(imageView, imageLayoutParams)
                    // Assigned on each pass, so it keeps the last image's bottom: with 7 images,
                    // index 6 sits in row 1, giving 100 + 90 = 190.
                    imagefinalHeight = deltaY + imageHeight;
                    if(fileStr.endsWith(".mp4")||fileStr.endsWith(".MOV")){
                        // The play label reuses the thumbnail's layout params, so it lies centred
                        // on top of the thumbnail.
                        val playButton = TextView(context)
                        playButton.text = "播放"
                        playButton.setTextColor(resources.getColor(R.color.operation_title_color))
                        playButton.gravity = Gravity.CENTER
                        contentLayout?.addView(playButton, imageLayoutParams)
                    }
                    // The handler receives the resolved string, not the raw name.
                    imageView.setOnClickListener {
                        showBigPictureHandle?.let {
                            it(fileStr);
                            return@setOnClickListener;
                        }
                    }
                }
            }
            docfinalHeight = imagefinalHeight;
            if(docFileJsonArray.size > 0){

                for ((ind, dic) in docFileJsonArray.withIndex()) {
                    val textView = TextView(context)
                    var fileStr = ""
                    if (dic.has("name")) {
                        fileStr = dic["name"].toString()
                    } else if (dic.has("orgName")) {
                        fileStr = dic["orgName"].toString()
                    }
                    fileStr = model.showFileUrl(fileStr)
                    val docWidth = getFileWidthFile()
                    val docHeight = 50.0f
                    // Documents stack 60 apart starting right under the grid. Continuing the
                    // example, document 2 gets a top of 190 + 2 * 60 = 310, each one 20 from the
                    // left.
                    val docY = ind.toFloat() * (docHeight + 10.0f)


                    val docLayoutParams  = LayoutParams(docWidth.pxi,50.pxi)
                    docLayoutParams.leftMargin = (20.0f).pxi
                    docLayoutParams.topMargin = (docfinalHeight+docY).pxi
                    contentLayout?.addView(textView, docLayoutParams)
                    // The label text comes from "orgName", falling back to "name", underlined
                    // across its whole length.
                    val docText = dic.optString("orgName", dic.optString("name"));
                    val content = SpannableString(docText)
                    content.setSpan(UnderlineSpan(), 0, content.length, 0)
                    textView.text = content
                    textView.setOnClickListener {
                        showBigPictureHandle?.let {
                            it(fileStr);
                            return@setOnClickListener;
                        }
                    }
                }

            }
        }
    }

    /**
     * Replaces the content with an EditText seeded from the raw value, or an empty string when it
     * is null, and switches to the expanded header layout.
     */
    private fun openQuickEditing(model: FormFieldViewModel){
        // Set first, so a setModel call with this index during editing keeps the editor instead of
        // rebuilding the content.
        quickEditIndex = model.index;
        contentLayout?.removeAllViews()

        val lp = contentLayout?.layoutParams as? LayoutParams
        lp?.bottomMargin = 10.pxi

        requiredMarkTextView?.layoutParams?.height = 20.pxi
        requiredMarkTextView?.setTextSize(14f)
        titleTextView?.layoutParams?.height = 20.pxi
        titleTextView?.setTextSize(13f)
        clearImageView?.visibility = View.GONE;
        callImageView?.visibility = View.GONE;

        val str = model.value?.toString() ?: ""

        quickEditText = EditText(context).also { view ->
            view.setText(str)
            view.textSize = 16f
            view.background = null
            view.setPadding(0, 0, 0, 0)
            view.imeOptions = EditorInfo.IME_ACTION_DONE
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            // Number fields accept signed decimals; every other type gets multi-line text.
            view.inputType =
                    if(model.fieldModel.xtype == FieldModel.FieldType.NUMBER_FIELD) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }

        contentLayout?.addView(quickEditText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        quickEditText?.requestFocus()
        // Puts the cursor after the existing text.
        quickEditText?.setSelection(str.length)

        // Show the soft keyboard once the edit text has been laid out
        Timer().schedule(object : TimerTask() {
            override fun run() {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                quickEditText?.let { imm?.showSoftInput(it, 0) }

            }
        }, 300)

        // Any editor action, not only Done, ends editing; returning true consumes it so the IME
        // takes no further action.
        quickEditText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                quickEditEndEdit();

                return true
            }
        })
    }

    /**
     * The guard makes a second call a no-op, for example when an editor action and an outside call
     * both arrive.
     */
    fun quickEditEndEdit(){
        if(quickEditIndex == null) return;
        quickEditIndex = null;

        // The text is read before the EditText is detached and dropped.
        val editedText = quickEditText?.text.toString();

        quickEditText?.clearFocus()
        // The content area is left empty, and nothing here redraws it, so the field shows no value
        // until setModel runs again.
        contentLayout?.removeAllViews()
        quickEditText = null;
        val imm = context
                .getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // Closes the keyboard for this view's window.
        imm?.hideSoftInputFromWindow(getWindowToken(), 0)

        completeEditingHandler?.let {
            it(editedText)
        }
    }

    /**
     * (width - 90) / 5 is integer division done before conversion, so a width of 393 gives 303 / 5
     * = 60.
     */
    private fun getFileWidth(): Float {
        return ((((DeviceHelper.getWidth(context) - 50 - 40)) / 5)).toFloat();
    }

    /**
     * Combined with the 20 left margin used for documents, this leaves 20 free at each side.
     */
    private fun getFileWidthFile():Float{
        return ((DeviceHelper.getWidth(context)-40)).toFloat();
    }

    /**
     * Converts a size through DeviceHelper.getPixel with this view's context; the layout sizes and
     * margins in this class pass through it.
     */
    private val Int.pxi: Int
        get() {
            return DeviceHelper.getPixel(this@FormFieldView.context, this.toFloat())
        }

    private val Float.pxi: Int
        get() {
            return DeviceHelper.getPixel(this@FormFieldView.context, this)
        }
}
