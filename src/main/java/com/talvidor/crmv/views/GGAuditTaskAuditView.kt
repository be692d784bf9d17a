/*
 * A custom LinearLayout that lets the user pick an audit action, enter an opinion and submit it
 * through a host callback. The host must call setAuditConditions to build one AuditButton per
 * condition, and wire the bind* handlers before the user acts. Tapping a button runs setBtnBg,
 * which records it in oldBtn and shows or hides the node picker and the photo grid. Tapping the
 * confirm button runs sureEvent, which checks oldBtn's label and sends that action's form map to
 * submitAuditHandler. curBackNodeValue holds the chosen rollback node, inquiry employee or copy
 * recipient, whichever the current action needs, and fileList backs the photo grid.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dialogs.ActionSheetDialog2
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONArrayList
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.FileHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper

import org.json.JSONObject

class GGAuditTaskAuditView : LinearLayout {
    /**
     * Receives the form fields and the label of the selected button; each submit path calls it
     * only after that path's checks pass.
     */
    private var submitAuditHandler: ((Map<String, Any>, String) -> Unit)? = null
    private var selectEmployeeHandler: (() -> Unit)? = null
    private var selectCSEmployeeHandler: (() -> Unit)? = null

    /**
     * Holds (id, label) pairs from the "rollBackUserTasks" array; only entries with exactly two
     * strings are kept.
     */
    private var rollBackNodeList = emptyList<Pair<String, String>>()
    /**
     * One value shared by three actions: a rollback node id, an inquiry employee or a copy
     * recipient. setBtnBg clears it when switching to those actions, so an earlier choice is not
     * carried over.
     */
    private var curBackNodeValue = ""

    var titleView: TextView? = null
    private var opinionEditText: EditText? = null
    var itemFarterView: RelativeLayout? = null
    var sureBtnFatherView: LinearLayout? = null
    var nodeLayout: LinearLayout? = null
    var nodBtn: AuditButton? = null
    var sureBtn: AuditButton? = null
    /**
     * The currently selected action button; null until the first condition button is tapped, and
     * sureEvent does nothing while it is null.
     */
    var oldBtn: AuditButton? = null

    private var photoLayout: RelativeLayout? = null
    /**
     * Upper bound of the photo grid: the add tile is drawn only while fileList is smaller than
     * this, and the gallery picker is told how many slots remain.
     */
    private var maxNum = 9
    var fileList = mutableListOf<JSONObject>()
        private set
    private var actionSheetDialog: ActionSheetDialog2? = null

    private var photographHandle: (() -> Unit)? = null
    private var selectPhotoHandle: ((Int) -> Unit)? = null
    private var showBigPictureHandle: ((String) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initLayout(context)
    }

    /**
     * Inflates the layout, caches child views and wires the node and confirm buttons. The photo
     * grid is built once here so the add tile shows even before any file is added.
     */
    fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.gg_audit_task_audit_view, this)
        titleView = findViewById(R.id.opinion_text_view)
        photoLayout = findViewById<View>(R.id.photo_layout) as? RelativeLayout
        opinionEditText = findViewById(R.id.opinion_edit_text)
        itemFarterView = findViewById(R.id.operation_layout_9)
        nodeLayout = findViewById(R.id.node_layout)
        sureBtnFatherView = findViewById(R.id.sure_btn_view)
        nodBtn = findViewById(R.id.node_btn)
        nodBtn?.setOnClickListener {
            showRollBackNodes()
        }
        sureBtn = findViewById(R.id.sure_btn)
        sureBtn?.setOnClickListener {
            sureEvent()
        }
        refreshPhotoLayout()
    }

    /**
     * Hides the keyboard first, then picks the submit path by the selected label. "暂存" is matched
     * with contains, so any label that includes it goes to staging. Any label not listed, such as
     * "不通过", falls to notPassEvent.
     */
    private fun sureEvent() {
        val inputManger = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputManger?.hideSoftInputFromWindow(windowToken, 0)

        val oldBtn = oldBtn ?: return
        if (oldBtn.getText() == "通过") {
            passClickEvent()
        } else if (oldBtn.getText() == "回退") {
            backClickEvent()
        } else if (oldBtn.getText() == "询问") {
            questionBtnClickEvent()
        } else if (oldBtn.getText() == "抄送") {
            csBtnClickEvent()
        } else if (oldBtn.getText().contains("暂存")) {
            zcBtnClickEvent()
        } else {
            notPassEvent()
        }
    }

    /**
     * Pass needs no comment or node; the comment is sent even if empty.
     */
    private fun passClickEvent() {
        val formVars = mutableMapOf<String, Any>()
        formVars["comment"] = opinionEditText?.getText() ?: ""
        formVars["audit_result_"] = oldBtn?.value ?: ""
        submitAuditHandler?.let { it(formVars, oldBtn?.getText()?.toString() ?: "") }
    }

    private fun backClickEvent() {
        // Checks run in this order: the node list is empty, then the comment is missing, then no
        // node is chosen. Only the first failing check shows its message.
        if (rollBackNodeList.isEmpty()) {
            Global.showMessage("没有回退节点")
            return
        }

        if (opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填写审批意见")
            return
        }

        if (curBackNodeValue.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintFieldIsRequired(LanguagesHelper.uiFormRollBackNode))
            return
        }

        val formVars = mutableMapOf<String, Any>()
        formVars["comment"] = opinionEditText?.getText() ?: ""
        formVars["audit_result_"] = oldBtn?.value ?: ""
        formVars["rollBackActivityId"] = curBackNodeValue
        submitAuditHandler?.let { it(formVars, oldBtn?.getText()?.toString() ?: "") }
    }

    /**
     * Copy-to sends its comment and recipient under "reportComment" and "reportEmployee", not
     * under "comment".
     */
    private fun csBtnClickEvent() {
        if (opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填抄送意见")
            return
        }

        if (curBackNodeValue.isEmpty()) {
            Global.showMessage("请选择抄送对象")
            return
        }

        val formVars = mutableMapOf<String, Any>()
        formVars["reportComment"] = opinionEditText?.getText() ?: ""
        formVars["audit_result_"] = oldBtn?.value ?: ""
        formVars["reportEmployee"] = curBackNodeValue
        submitAuditHandler?.let { it(formVars, oldBtn?.getText()?.toString() ?: "") }
    }

    private fun zcBtnClickEvent() {
        if (opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填审核意见")
            return
        }

        // Submission waits for the upload callback. The upload result is turned into a JSON array
        // string and sent as "stagingField", so nothing is submitted until FileHelper calls back.
        FileHelper.uploadFiles(context, fileList) {
            val formVars = mutableMapOf<String, Any>()
            formVars["stagingComment"] = opinionEditText?.getText() ?: ""
            formVars["audit_result_"] = oldBtn?.value ?: ""
            formVars["stagingField"] = it.toJSONArray().toString()

            submitAuditHandler?.let { it(formVars, oldBtn?.getText()?.toString() ?: "") }
        }
    }

    /**
     * The inquiry target must come from setNodeEmployee, since showRollBackNodes passes inquiry
     * selection to the host.
     */
    private fun questionBtnClickEvent() {
        if (opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填写问题描述")
            return
        }

        if (curBackNodeValue.isNullOrEmpty()) {
            Global.showMessage("询问对象是必填项")
            return
        }

        val formVars = mutableMapOf<String, Any>()
        formVars["inquiryComment"] = opinionEditText?.getText() ?: ""
        formVars["audit_result_"] = oldBtn?.value ?: ""
        formVars["inquiryEmployee"] = curBackNodeValue
        submitAuditHandler?.let { it(formVars, oldBtn?.getText()?.toString() ?: "") }
    }

    /**
     * Used for "不通过" and for any label sureEvent does not recognise; it needs a non-empty comment.
     */
    private fun notPassEvent() {
        if (opinionEditText?.text.isNullOrEmpty()) {
            Global.showMessage("请填写审批意见")
            return
        }

        val formVars = mutableMapOf<String, Any>()
        formVars["comment"] = opinionEditText?.getText() ?: ""
        formVars["audit_result_"] = oldBtn?.value ?: ""
        submitAuditHandler?.let { it(formVars, oldBtn?.getText()?.toString() ?: "") }
    }

    /**
     * Resets the previous selection to grey and the new one to blue, both with 10f corners. The
     * previous button is grey only if oldBtn is already set, so the first tap just paints the new
     * button.
     */
    private fun setBtnBg(currentBtn: AuditButton) {
        var colorInt = Color.parseColor("#A8A8A8")
        GradientDrawable().apply {
          setColor(colorInt)
          cornerRadius = 10f
        }.also {
            oldBtn?.setBackground(it)
        }

        colorInt = Color.parseColor("#3EA0D4")
        GradientDrawable().apply {
            setColor(colorInt)
            cornerRadius = 10f
        }.also {
            currentBtn.setBackground(it)
        }

        // Must be set before the branches below, because the immediate sureEvent call reads oldBtn
        // to choose the submit path.
        oldBtn = currentBtn
        titleView?.setText("审批意见")

        if (currentBtn.getText() == "回退") { // 当前选项为回退
            curBackNodeValue = ""
            photoLayout?.visibility = View.GONE
            nodeLayout?.visibility = View.VISIBLE
            nodBtn?.setText("请选择回退节点")
            nodBtn?.setTextColor(Color.GRAY)

            sureBtnFatherView?.visibility = View.VISIBLE
        } else if (currentBtn.getText() == "询问") {
            curBackNodeValue = ""
            titleView?.setText("问题描述")
            nodBtn?.setText("请选择询问对象")
            photoLayout?.visibility = View.GONE
            nodeLayout?.visibility = View.VISIBLE
            nodBtn?.setTextColor(Color.GRAY)

            sureBtnFatherView?.visibility = View.VISIBLE
        } else if (currentBtn.getText() == "抄送") {
            curBackNodeValue = ""
            titleView?.setText("抄送意见")
            nodBtn?.setText("请选择抄送对象")
            photoLayout?.visibility = View.GONE
            nodeLayout?.visibility = View.VISIBLE
            nodBtn?.setTextColor(Color.GRAY)

            sureBtnFatherView?.visibility = View.VISIBLE
        } else if (currentBtn.getText().contains("暂存")) {
            curBackNodeValue = ""
            nodeLayout?.visibility = View.GONE
            photoLayout?.visibility = View.VISIBLE
            sureBtnFatherView?.visibility = View.VISIBLE
        } else {
            nodeLayout?.visibility = View.GONE
            photoLayout?.visibility = View.GONE

            if (currentBtn.getText() == "通过" || currentBtn.getText() == "不通过") {
                sureBtnFatherView?.visibility = View.GONE
                sureEvent()
            }
        }
    }

    /**
     * Appends without checking maxNum and rebuilds the grid; the add tile disappears once the list
     * reaches maxNum.
     */
    fun addFiles(files: List<JSONObject>) {
        fileList.addAll(files)
        refreshPhotoLayout()
    }

    /**
     * Expects "condition" entries of [value, label]; entries of any other length are skipped. Each
     * call adds more buttons to itemFarterView without removing earlier ones.
     */
    fun setAuditConditions(data: JSONObject) {
        titleView?.setText("审批意见")
        val rollBackUserTasks = data.parseJSONArray("rollBackUserTasks").toJSONArrayList()
        rollBackNodeList = rollBackUserTasks.map { it.toStringList() }.mapNotNull { if (it.count() == 2) Pair(it[0], it[1]) else null }

        val conditions = mutableListOf<List<String>>()
        val array = data.parseJSONArray("condition").toJSONArrayList()
        for (i in 0 until array.count()) {
            val condition = array[i].toStringList()
            if (condition.count() == 2) conditions.add(condition)
        }
        // Buttons go in two columns. For a device width of 360, a button is (360-60)/2 = 150 wide.
        // The button at i = 3 sits at left 160 (150 + 10) and top 50 * (3 / 2) = 50, before
        // dp-to-pixel conversion.
        var top = 0
        for (i in 0 until conditions.count()) {
            top = i / 2

            AuditButton(context).also { it ->
                it.value = conditions[i][0]
                it.setText(conditions[i][1])
                // The tag holds the button's position in the filtered conditions list.
                it.setTag(i)
                it.setTextSize(15f)
                it.setTextColor(Color.WHITE)
                it.setGravity(Gravity.CENTER)
                it.setOnClickListener { button -> setBtnBg(button as AuditButton) }

                val colorInt = Color.parseColor("#A8A8A8")
                val shape = GradientDrawable().apply {
                    setColor(colorInt)
                    cornerRadius = 10f
                }
                it.setBackground(shape)
            }.also {
                val leftMargin = (getFileWidth() + 10f) * (i % 2)
                val topMargin = 50f * top

                val viewW = getPxi(getFileWidth())
                val viewH = getPxi(40f)
                RelativeLayout.LayoutParams(viewW, viewH).also { params ->
                    params.leftMargin = getPxi(leftMargin)
                    params.topMargin = getPxi(topMargin)

                    itemFarterView?.addView(it, params)
                }
            }
        }
    }

    /**
     * Inquiry and copy-to hand selection to the host, which is expected to answer through
     * setNodeEmployee. Every other action builds a fresh sheet from rollBackNodeList; picking an
     * item stores the pair's id and shows its label.
     */
    private fun showRollBackNodes() {
        if (oldBtn?.getText() == "询问") {
            selectEmployeeHandler?.let { it() }
        } else if (oldBtn?.getText() == "抄送") {
            selectCSEmployeeHandler?.let { it() }
        } else {
            ActionSheetDialog2(context).also {
                rollBackNodeList.forEach { pair ->
                    it.addAction(pair.second) {
                        curBackNodeValue = pair.first
                        nodBtn?.setText(pair.second)
                        nodBtn?.setTextColor(Color.BLACK)
                    }
                }

                it.show()
            }
        }
    }

    /**
     * Called by the host after its own employee picker; it sets the same shared value that
     * sureEvent's inquiry and copy paths read.
     */
    fun setNodeEmployee(value: String, title: String) {
        curBackNodeValue = value
        nodBtn?.setText(title)
        nodBtn?.setTextColor(Color.BLACK)
    }

    fun bindSubmitAudit(handler: (Map<String, Any>, String) -> Unit) {
        submitAuditHandler = handler
    }

    fun bindSelectEmployee(handler: () -> Unit) {
        selectEmployeeHandler = handler
    }

    fun bindSelectCSEmployee(handler: () -> Unit) {
        selectCSEmployeeHandler = handler
    }

    fun bindPhotograph(handle: () -> Unit) {
        photographHandle = handle
    }

    fun bindSelectPhoto(handel: (Int) -> Unit) {
        selectPhotoHandle = handel
    }

    fun bindShowBigPicture(handle: (String) -> Unit) {
        showBigPictureHandle = handle
    }

    /**
     * Width of one condition button: the device width minus 60, split in two. Its result is passed
     * to getPxi, so it is treated as dp.
     */
    private fun getFileWidth() = ((DeviceHelper.getWidth(context) - 30f - 30f) / 2)
    private fun getFileWidthFile() = (DeviceHelper.getWidth(context) - 40).toFloat()
    private fun getPxi(dpValue: Float) = DeviceHelper.getPixel(context, dpValue)

    /**
     * Rebuilds every tile from fileList. Local files are loaded from "localPath" and uploaded ones
     * from the address built from "name". Each tile's index is its current list position, so a
     * full rebuild keeps the delete indices in line after a removal.
     */
    private fun refreshPhotoLayout() {
        photoLayout?.removeAllViews()

        fileList.forEachIndexed { i, json ->
            val filepath = if (json.has("localPath")) {
                json.parseString("localPath")
            } else {
                UrlHelper.getFileAddress(json.parseString("name"))
            }

            setFileImage(filepath, i)
        }

        if (fileList.size < maxNum) {
            setCameraImage(fileList.size)
        }
    }

    /**
     * Only paths ending in .png, .jpg or jpeg are loaded as images through Glide; any other file
     * shows a generic icon.
     */
    private fun setFileImage(path: String, index: Int) {
        ImageView(context).also {
            it.setScaleType(ImageView.ScaleType.FIT_XY)
            if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith("jpeg")) {
                Glide.with(context)
                        .load(path)
                        .placeholder(R.mipmap.default_image)
                        .into(it)
            } else {
                it.setImageResource(R.mipmap.file_default_icon)
            }
        }.also {
            // Five tiles per row with 10 gaps. For a width of 360 a tile is (360-100)/5 = 52 and
            // the step is 62. Index 6 lands at left 62 * (6 % 5) = 62 and top 62 * (6 / 5) = 62.
            val fileWidth = (DeviceHelper.getWidth(context) - 100) / 5
            val justifyW = 10 + fileWidth
            // 文件框允许有5个
            val left = (justifyW) * (index % 5)
            val top = (justifyW) * (index / 5)

            val viewW = getPxi(fileWidth)
            val viewH = getPxi(fileWidth)
            RelativeLayout.LayoutParams(viewW, viewH).also { params ->
                params.leftMargin = getPxi(left)
                params.topMargin = getPxi(top)

                photoLayout?.addView(it, params)
            }

            it.setOnClickListener {
                showBigPictureHandle?.let { it(path) }

                val inputManger = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                inputManger?.hideSoftInputFromWindow(windowToken, 0)
            }
        }

        // The delete button captures the index it was built with; the size check skips removal if
        // the list has already shrunk below that index.
        ImageButton(context).also {
            it.setBackgroundResource(R.mipmap.field_delete_photo)
            it.setOnClickListener {
                // 删除图片
                if (fileList.size > index) {
                    fileList.removeAt(index)
                    refreshPhotoLayout()
                }
            }
        }.also {
            val fileWidth = (DeviceHelper.getWidth(context) - 100) / 5
            val justifyW = 10 + fileWidth
            // 文件框允许有5个
            val left = (justifyW) * (index % 5) + fileWidth - 20
            val top = (justifyW) * (index / 5)

            val viewW = getPxi(20f)
            val viewH = getPxi(20f)
            RelativeLayout.LayoutParams(viewW, viewH).also { params ->
                params.leftMargin = getPxi(left)
                params.topMargin = getPxi(top)

                photoLayout?.addView(it, params)
            }
        }
    }

    /**
     * The add tile takes the next free grid slot, so with four files it sits at index 4, the end
     * of the first row.
     */
    private fun setCameraImage(index: Int) {
        ImageView(context).also {
            it.setImageResource(R.mipmap.field_add_photo)
        }.also {
            val fileWidth = (DeviceHelper.getWidth(context) - 100) / 5
            val justifyW = 10 + fileWidth
            // 文件框允许有5个
            val left = (justifyW) * (index % 5)
            val top = (justifyW) * (index / 5)

            val viewW = getPxi(fileWidth)
            val viewH = getPxi(fileWidth)
            RelativeLayout.LayoutParams(viewW, viewH).also { params ->
                params.leftMargin = getPxi(left)
                params.topMargin = getPxi(top)

                photoLayout?.addView(it, params)
            }

            it.setOnClickListener {
                showActionSheetDialog()
            }
        }
    }

    /**
     * The sheet is built once and reused. The remaining slot count is worked out when the gallery
     * item is tapped, so with 4 files the handler receives 9 - 4 = 5.
     */
    private fun showActionSheetDialog() {
        if (actionSheetDialog == null) {
            ActionSheetDialog2(context).also { it ->
                it.addAction(LanguagesHelper.sheetCamera) {
                    photographHandle?.let { it() }
                }

                it.addAction(LanguagesHelper.sheetPhotoLibrary) {
                    selectPhotoHandle?.let { it(maxNum - fileList.count()) }
                }
            }.also {
                actionSheetDialog = it
            }

        }
        actionSheetDialog?.show()
    }
}
