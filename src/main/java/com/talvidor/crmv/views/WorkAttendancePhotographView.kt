/*
 * Shows a clock-in form with a remark field, a row of up to four photo thumbnails and a camera
 * tile that sits just after the last photo. Tapping the camera tile calls the handler set by
 * bindPhotograph. The caller then hands each taken photo back through setPhoto, which records it
 * in photoList and lays out its thumbnail. Submit passes the remark text and photoList to the
 * bindSubmit handler. resetData empties the form and puts the camera tile back in the first slot,
 * and the close icon hides the keyboard and this view.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import org.json.JSONObject

class WorkAttendancePhotographView : RelativeLayout {

    private var hintTextView: TextView? = null
    private var remarkEditText: EditText? = null
    private var photoContainerLayout: RelativeLayout? = null
    /**
     * Accepted photo objects in thumbnail order, never more than four; each one's position in the
     * list decides its slot.
     */
    private var photoList: MutableList<JSONObject> = mutableListOf()
    private var cameraImageView: ImageView? = null
    /**
     * Called on each tap of the camera tile; while unbound, taps do nothing.
     */
    private var photographHandle: (() -> Unit)? = null
    private var submitHandle: ((String, List<JSONObject>) -> Unit)? = null

    constructor(context: Context) : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.initLayout(context)
    }

    private fun initLayout(context: Context) {
        // Attaches the layout to this view itself, so every findViewById below searches the
        // inflated children.
        LayoutInflater.from(context).inflate(R.layout.work_attendance_photograph_view, this)

        val closeImageView = this.findViewById<View>(R.id.close_image_view)
        closeImageView?.setOnClickListener {
            // Hides the keyboard first so it does not stay up for the remark field once the form
            // is GONE.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(windowToken, 0)
            visibility = View.GONE
        }

        this.hintTextView = this.findViewById<View>(R.id.hint_text_view) as? TextView
        this.remarkEditText = this.findViewById<View>(R.id.remark_edit_text) as? EditText
        this.photoContainerLayout = this.findViewById<View>(R.id.photo_container_layout) as? RelativeLayout
        // Has to run after photoContainerLayout is assigned, since the camera tile is added to
        // that container.
        this.setCameraImageView()

        val submitTextView = this.findViewById<View>(R.id.submit_text_view) as? TextView
        submitTextView?.setOnClickListener {
            val remark = this.remarkEditText?.text.toString()
            // The handler receives the view's own list, so later setPhoto or resetData calls
            // change what it holds.
            submitHandle?.let { it(remark, photoList) }
        }

        val titleTextView = this.findViewById<View>(R.id.title_text_view) as? TextView
        titleTextView?.text = LanguagesHelper.uiWorkAttendanceClockInInfo

        val remarkTitleTextView = this.findViewById<View>(R.id.remark_title_text_view) as? TextView
        remarkTitleTextView?.text = LanguagesHelper.uiWorkAttendanceRemark

        val photoTitleTextView = this.findViewById<View>(R.id.photo_title_text_view) as? TextView
        photoTitleTextView?.text = LanguagesHelper.uiWorkAttendancePhoto

        submitTextView?.text = LanguagesHelper.operationSubmit
    }

    fun setPhoto(data: JSONObject) {
        // A fifth photo is dropped silently, with no thumbnail and no list entry.
        if (this.photoList.size >= 4) {
            return
        }

        val path = data.parseString("locPath")
        // An object without a usable local path is ignored, so it never takes a slot.
        if (path.isEmpty()) {
            return
        }

        this.photoList.add(data)

        val imageView = ImageView(context)
        Glide.with(context).load(path).placeholder(R.mipmap.default_image).into(imageView)

        // Gap between the four 60-wide photo slots spread across the width
        val space = (DeviceHelper.getWidth(context) - 60 - 4 * 60f) / 3
        // Slot index is size minus one; if getWidth returned 360, space is (360 - 300) / 3 = 20,
        // giving left margins 0, 80, 160 and 240 for photos one to four.
        val margin = (this.photoList.size - 1) * (60f + space)
        var lp = LayoutParams(getPxi(60f), getPxi(60f))
        lp.leftMargin = getPxi(margin)
        this.photoContainerLayout?.addView(imageView, lp)

        // At four photos the tile is only hidden, not moved, and it stays in the container until
        // resetData.
        if (this.photoList.size == 4) {
            this.cameraImageView?.visibility = View.GONE
        } else {
            if (this.cameraImageView != null) {
                // Re-adding with a new margin moves the tile one slot right of the newest photo;
                // after the first photo it sits at 1 * (60 + space).
                this.photoContainerLayout?.removeView(this.cameraImageView)
                val margin = this.photoList.size * (60f + space)
                lp = LayoutParams(getPxi(60f), getPxi(60f))
                lp!!.leftMargin = getPxi(margin)
                this.photoContainerLayout?.addView(this.cameraImageView, lp)
            }
        }
    }

    fun setHint(text: String) {
        this.hintTextView?.text = text
    }

    fun resetData() {
        this.hintTextView?.text = ""
        this.remarkEditText?.setText("")
        this.photoList.clear()
        // This also removes the camera tile, so it is added back below with no left margin, which
        // puts it in the first slot.
        this.photoContainerLayout?.removeAllViews()
        val lp = LayoutParams(getPxi(60f), getPxi(60f))
        this.photoContainerLayout?.addView(this.cameraImageView, lp)
        this.cameraImageView?.visibility = View.VISIBLE
    }

    fun bindPhotograph(handle: () -> Unit) {
        this.photographHandle = handle
    }

    fun bindSubmit(handle: (String, List<JSONObject>) -> Unit) {
        this.submitHandle = handle
    }

    private fun setCameraImageView() {
        this.cameraImageView = ImageView(context)
        this.cameraImageView?.setImageResource(R.mipmap.field_add_photo)
        val lp = LayoutParams(getPxi(60f), getPxi(60f))
        this.photoContainerLayout?.addView(this.cameraImageView, lp)
        this.cameraImageView?.setOnClickListener {
            photographHandle?.let { it() }
        }
    }

    /**
     * Converts a dp amount to whole pixels through DeviceHelper, for every size and margin in this
     * view.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
