/*
 * Renders one form field row as a custom RelativeLayout that displays a FormFieldViewModel and
 * lets the user edit some fields in place. setModel sets the required mark, arrow, title style and
 * scan icon, and calls showString for the value text and the icons that depend on it. Taps on the
 * title, value or arrow either call the bound navigation handler or, for editable text and number
 * fields, swap the value TextView for an inline EditText. quickEditEndEdit swaps it back and
 * writes the text into the model. Scan, clear, call, batch-empty and title taps go to lambdas
 * stored by the bind methods. quickEditIndex is the shared state that marks an open inline edit.
 */
package com.talvidor.crmv.views

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextPaint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.util.KeyboardKtUtils
import com.talvidor.crmv.viewModels.FormFieldViewModel

class FormFieldViewNew : android.widget.RelativeLayout {

    /**
     * The view references below are filled by initLayout; those read with as? stay null if the
     * layout lacks the ID, and every later use goes through ?. so such a view is skipped.
     */
    private var requiredMarkTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var contentLayout: RelativeLayout? = null
    /**
     * Public so callers can read or restyle the value text; it is hidden while the inline editor
     * is open and shown again by quickEditEndEdit.
     */
    var showContentView: TextView? = null
    /**
     * showString always hides this image container and shows the text container instead.
     */
    var showImageContentView: RelativeLayout? = null
    private var rightImageView: ImageView? = null
    private var clearImageView: ImageView? = null
    /**
     * Target of invokeNavClick; while it is null, navigation taps do nothing.
     */
    private var clickNavHandle: (() -> Unit)? = null
    private var clickTitleHandler: (() -> Unit)? = null
    var nav_btn: Button? = null
    private var scanHandle: ((fm: FormFieldViewModel) -> Unit)? = null
    private var clearHandle: ((fm: FormFieldViewModel) -> Unit)? = null
    private var scanImageView: ImageView? = null
    private var bottomSplitLineView: View? = null
    private var emptyTextView: TextView? = null
    private var callImageView: ImageView? = null
    private var callHandle: (() -> Unit)? = null

    /**
     * Copied from model.index when an inline edit opens or the editor gains focus; null means no
     * edit is open, and quickEditEndEdit returns at once in that case.
     */
    var quickEditIndex: Int? = null
    var quickEditText: EditText? = null
    private var completeEditingHandler: ((String)->Unit)? = null
    private var updateModelData:((value: String, model: FormFieldViewModel) -> Unit)? = null

    private var popupWindow: PopupWindow? = null

    /**
     * Set only by setModel; until then title, value and arrow taps go to invokeNavClick, because a
     * null xtype is neither TEXT_FIELD nor NUMBER_FIELD.
     */
    private var model: FormFieldViewModel? = null

    /**
     * Both constructors inflate the row and build the copy popup, so every instance has the same
     * child views before setModel runs.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
        initPopupWindow()
    }

    constructor(context: Context) : super(context) {
        initLayout(context)
        initPopupWindow()
    }

    /**
     * Builds the copy popup once per view; the copy action reads showContentView's text at tap
     * time, so it copies whatever value is displayed then, and closes the popup.
     */
    private fun initPopupWindow() {
        val popupView =
            LayoutInflater.from(context).inflate(R.layout.custom_copy_popup_view, null, false);
        (popupView.findViewById<View>(R.id.copy_text_view) as? TextView)?.setOnClickListener {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(
                ClipData.newPlainText(null, showContentView?.text)
            )
            popupWindow?.dismiss()
        }
        // The popup is focusable, and the background drawable
        // lets an outside touch dismiss it.
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow?.isTouchable = true
        popupWindow?.isOutsideTouchable = true
        popupWindow?.setBackgroundDrawable(BitmapDrawable())
        // Any dismissal, by copy or by an outside touch, sets this row's own background to
        // transparent.
        popupWindow?.setOnDismissListener { setBackgroundColor(Color.TRANSPARENT) }

    }

    /**
     * Rebinds the row to model and recomputes the required mark, arrow, title style, split line,
     * value text and scan icon from it.
     */
    fun setModel(model: FormFieldViewModel) {
        this.model = model

        if(model.fieldModel.label == "商机明细"){
            System.out.print("ggg")
        }


        // isRequiredOfRequiredCondition is compared with true, so a null value counts as not
        // required.
        requiredMarkTextView?.visibility =
            if (model.fieldModel.required || model.isRequiredOfRequiredCondition == true) View.VISIBLE else View.GONE
        // The arrow is hidden for read-only fields and for any field with maskFieldJSON set.
        rightImageView?.visibility = if (model.readOnly || model.maskFieldJSON != null) View.GONE else View.VISIBLE
        titleTextView?.text = model.title
        // For external-link fields the title listener from initLayout is replaced, so a title tap
        // calls clickTitleHandler instead of navigating or opening the editor.
        if (model.fieldModel.isExternalLinks) {
            titleTextView?.setTextColor(resources.getColor(R.color.operation_title_color))
            titleTextView?.setOnClickListener {
                clickTitleHandler?.invoke()
            }

        } else if (model.readOnly) {
            titleTextView?.setTextColor(resources.getColor(R.color.form_field_title_text_color))
        } else {
            titleTextView?.setTextColor(resources.getColor(R.color.field_input_title))
        }
        bottomSplitLineView?.visibility = if (model.hideSplitLine) View.GONE else View.VISIBLE
        // showString must run before the scan check below, because it sets the clear icon's
        // visibility, which decides the scan icon's offset.
        showString(model)

        // The scan icon sits in its laid-out slot when the clear icon shows. Otherwise it moves 50
        // px right into the clear icon's slot.
        if (model.fieldModel.isScan == true && model.fieldModel.xtype == FieldModel.FieldType.TEXT_FIELD) {
            scanImageView?.visibility = View.VISIBLE
            if (clearImageView?.visibility == View.VISIBLE) {
                scanImageView?.translationX = 0f

            } else {
                scanImageView?.translationX = 50f

            }
        } else {

            scanImageView?.visibility = View.GONE
        }


    }


    /**
     * Inflates form_field_view_new into this layout, finds the children and wires their listeners.
     * nav_btn, quickEditText and showContentView use plain casts, so construction throws unless
     * the layout has those IDs with those view types.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.form_field_view_new, this)

        requiredMarkTextView = findViewById<View>(R.id.required_mark_text_view) as? TextView

        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        // The title, value and arrow taps share one rule. Fields other than text and number go to
        // the nav handler. Text and number fields also go there when isPushVc is true. Otherwise
        // they open the inline editor if the field is editable and the editor is hidden.
        titleTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // 这里面不会直接跳转 而是根据不同情况来绑定
                showContentView?.setBackgroundColor(Color.rgb(255, 255, 255))

                // Example: a LOCATION_FIELD row sends every tap to invokeNavClick, while a
                // TEXT_FIELD row with isPushVc false and readOnly false opens the editor.
                if (model?.fieldModel?.xtype != FieldModel.FieldType.TEXT_FIELD && model?.fieldModel?.xtype != FieldModel.FieldType.NUMBER_FIELD) {

                    invokeNavClick()
                    return

                }

                if (model!!.fieldModel.isPushVc!!) {
                    invokeNavClick()
                } else {
                    // Requiring the editor to be GONE keeps a second tap during an edit from
                    // reloading the editor with the stored value and losing the typed text.
                    if (model != null && !model!!.readOnly && quickEditText?.visibility == GONE) {
                        quickEditIndex = model?.index
                        showQuickEditText()
                    }
                }


            }
        })


        contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
        showImageContentView = findViewById<View>(R.id.content_layout_image) as? RelativeLayout

        // Goes straight to clickNavHandle; showString shows this button only for read-only
        // location fields that have a value.
        nav_btn = findViewById<View>(R.id.title_Nav_btn) as Button
        nav_btn?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                clickNavHandle?.invoke()
            }

        })

        clearImageView = findViewById<View>(R.id.clear_image_view) as? ImageView
        scanImageView = findViewById<View>(R.id.scan_image_view) as? ImageView
        // Passes the current model to the scan handler; with no model set the tap is ignored.
        scanImageView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                var currentModel = model
                if (currentModel != null) {
                    scanHandle?.invoke(currentModel)
                }
            }

        })
        emptyTextView = findViewById<View>(R.id.batch_empty_text_view) as? TextView
        callImageView = findViewById<View>(R.id.call_image_view) as? ImageView
        rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView
        // Uses the same tap rule as the title and value text.
        rightImageView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {

                // 这里面不会直接跳转 而是根据不同情况来绑定
                showContentView?.setBackgroundColor(Color.rgb(255, 255, 255))

                if (model?.fieldModel?.xtype != FieldModel.FieldType.TEXT_FIELD && model?.fieldModel?.xtype != FieldModel.FieldType.NUMBER_FIELD) {

                    invokeNavClick()
                    return

                }

                if (model!!.fieldModel.isPushVc!!) {
                    invokeNavClick()
                } else {
                    if (model != null && !model!!.readOnly && quickEditText?.visibility == GONE) {
                        quickEditIndex = model?.index
                        showQuickEditText()
                    }
                }
            }
        })
        bottomSplitLineView = findViewById<View>(R.id.bottom_split_line_view)

        // The editor sits inside contentLayout beside showContentView; showQuickEditText and
        // quickEditEndEdit swap the two.
        quickEditText = contentLayout?.findViewById<View>(R.id.ggsimidas) as EditText
        // Assigning filters replaces any filters set in the layout XML with the single emoji
        // filter.
        quickEditText?.filters = arrayOf(EmojiInputFilter())
        // Losing focus commits the typed text to the display and the model. The edit stays open
        // and the editor stays visible; quickEditEndEdit hides it. Gaining focus marks this row as the one
        // being edited.
        quickEditText?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // An empty editor passes an empty string, not null, to setFieldValue.
                if (hasFocus == false) {

              var text =  quickEditText?.text.toString()

                    showContentView?.text = text
                    model?.setFieldValue(text)


                } else {
                    quickEditIndex = model?.index

                }

            }
        }

        showContentView = contentLayout?.findViewById<View>(R.id.showContentView) as TextView
        // Only read-only fields react: the copy popup opens under the value and the value is
        // tinted. Returning false on editable fields leaves the press unconsumed, so it can still
        // end as a normal click.
        showContentView?.setOnLongClickListener {
            if (model != null && model!!.readOnly) {
                popupWindow?.showAsDropDown(it)
                showContentView?.setBackgroundColor(Color.rgb(171, 210, 254))
                return@setOnLongClickListener true
            }
            return@setOnLongClickListener false
        }
        // Painting the background white also removes the long-press tint.
        showContentView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // 这里面不会直接跳转 而是根据不同情况来绑定
                showContentView?.setBackgroundColor(Color.rgb(255, 255, 255))

                if (model?.fieldModel?.xtype != FieldModel.FieldType.TEXT_FIELD && model?.fieldModel?.xtype != FieldModel.FieldType.NUMBER_FIELD) {

                    invokeNavClick()
                    return

                }

                if (model!!.fieldModel.isPushVc!!) {
                    invokeNavClick()
                } else {
                    if (model != null && !model!!.readOnly && quickEditText?.visibility == GONE) {

                        quickEditIndex = model?.index
                        showQuickEditText()
                    }
                }

            }

        })
        // Clearing works on the bound model: an open editor is emptied and its keyboard hidden,
        // the value becomes null, then clearHandle is called. The row itself is not redrawn here.
        // If the account's isDeleteAlert is on, these steps wait for the user to confirm the
        // dialog, and cancel does nothing.
        clearImageView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {

                val currentModel = model
                if (currentModel != null) {
                    if (LoginHelper.getAccountModel().isDeleteAlert) {
                        val alertDialog: AlertDialog?
                        val builder = AlertDialog.Builder(context)
                        builder.setTitle("提示")
                        builder.setMessage("您确定要删除" + currentModel.fieldModel.label + "里面的内容吗？")
                        builder.setPositiveButton(
                            "确认",
                            DialogInterface.OnClickListener { dialog, which ->
                                if (quickEditText?.visibility == VISIBLE) {
                                    quickEditText?.setText("")
                                    KeyboardKtUtils.hideKeyboardKT(quickEditText!!)
                                }
                                currentModel.setFieldValue(null)
                                clearHandle?.invoke(currentModel)
                            })
                        builder.setNegativeButton(
                            "取消",
                            DialogInterface.OnClickListener { dialog, which -> })

                        alertDialog = builder.create()
                        if (!alertDialog.isShowing) {
                            alertDialog!!.show()
                        }
                    } else {
                        if (quickEditText?.visibility == VISIBLE) {

                            quickEditText?.setText("")


                            KeyboardKtUtils.hideKeyboardKT(quickEditText!!)
                        }

                        currentModel.setFieldValue(null)
                        clearHandle?.invoke(currentModel)
                    }

                }
            }
        })
        emptyTextView?.text = LanguagesHelper.uiFormSetEmpty
        // Toggles isBatchEmpty. Turning it on also nulls the value, and turning it off leaves the
        // value as it is. clearHandle is called either way; the button's label and background are
        // set in showString, not here.
        emptyTextView?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                val currentModel = model
                if (currentModel != null) {
                    currentModel.isBatchEmpty = !currentModel.isBatchEmpty
                    if (currentModel.isBatchEmpty) {
                        currentModel.setFieldValue(null)
                    }
                    clearHandle?.invoke(currentModel)
                }
            }
        })

        callImageView?.setOnClickListener { callHandle?.invoke() }



    }

    /**
     * Public so callers can trigger the same navigation as a tap; it does nothing if no handler is
     * bound.
     */
    fun invokeNavClick() {
        clickNavHandle?.invoke()

    }
    /**
     * Each bind method replaces the handler stored before; a tap that reaches an unbound handler
     * does nothing.
     */
    public fun bindNavClick(handle: (() -> Unit)) {
        clickNavHandle = handle
    }

    fun bindClickTitle(handler: (() -> Unit)) {
        clickTitleHandler = handler
    }

    fun bindScan(handle: ((fm: FormFieldViewModel) -> Unit)) {
        scanHandle = handle
    }

    fun bindClear(handle: ((fm: FormFieldViewModel) -> Unit)) {
        clearHandle = handle
    }

    fun bindCall(handle: (() -> Unit)) {
        callHandle = handle
    }


    /**
     * Returns null until setModel has been called.
     */
    public fun getModel(): FormFieldViewModel?{

        return this.model
    }

    fun bindCompleteEditing(handler:(result: String) -> Unit) {
        completeEditingHandler = handler
    }

    fun bindUpdateModel(handler: (result: String, model: FormFieldViewModel)-> Unit) {
        updateModelData = handler
    }

    /**
     * Shows the text container and fills it from model.showString. An empty value shows the
     * field's emptyText as a hint, and a value is shown with the hint cleared. It then sets the
     * nav, clear and call icons, the text color and the batch-empty button.
     */
    private fun showString(model: FormFieldViewModel?) {

        if(model!!.title == "评价方法"){
            System.out.print("ggg")
        }

        contentLayout?.visibility = VISIBLE
        showImageContentView?.visibility = GONE
        if (model!!.showString.isNullOrEmpty()) {
            showContentView?.text = ""
            showContentView?.hint = model!!.fieldModel.emptyText
        } else {
            showContentView?.text = model!!.showString
            showContentView?.hint = ""
        }

        // With no value, the nav button and clear icon are hidden whatever the field type.
        if (model.showString.isEmpty()) {
            nav_btn?.visibility = GONE
            clearImageView?.visibility = GONE
        } else {

            // Example: an editable text field with a value shows the clear icon, but the same
            // field in a batch update, or with notClear set, does not.
            clearImageView?.visibility =
                if (model!!.readOnly || model!!.isBatchUpdate || model!!.maskFieldJSON != null || model!!.fieldModel.notClear) View.GONE else View.VISIBLE
            // The call icon shows only for read-only phone or fixed-phone fields whose value is
            // not masked.
            callImageView?.visibility =
                if (model!!.readOnly && (model!!.fieldModel.isPhone || model!!.fieldModel.isFixedPhone) && model!!.maskFieldJSON == null) View.VISIBLE else View.GONE
            // Read-only location values get the nav button and red or blue text. In every branch
            // that has a value, an unqualified value is red.
            if (model.fieldModel.xtype == FieldModel.FieldType.LOCATION_FIELD && model.readOnly) {
                if (model.isUnqualified)
                    showContentView?.setTextColor(Color.RED)
                else
                    showContentView?.setTextColor(Color.rgb(56, 166, 252))

                nav_btn?.visibility = View.VISIBLE

            } else {
                nav_btn?.visibility = GONE

                // The width comes from DeviceHelper.getWidth passed through getPxi, which converts
                // a dp value to pixels.
                showContentView?.layoutParams?.width = getPxi(DeviceHelper.getWidth(this.context).toFloat())
                if (model.isUnqualified == true) {
                    showContentView?.setTextColor(Color.RED)
                } else {
                    if (model.fieldModel.isPhone || model.fieldModel.isFixedPhone || model.fieldModel.xtype == FieldModel.FieldType.HTML_EDITOR_FIELD || model.fieldModel.xtype == FieldModel.FieldType.BASE_URL) {
                        showContentView?.setTextColor(Color.rgb(56, 166, 252))
                        if (model.fieldModel.xtype == FieldModel.FieldType.BASE_URL) {
                            // Assigning flags replaces the whole flag set, so the next line turns
                            // anti-aliasing back on.
                            showContentView?.paint?.flags =
                                TextPaint.UNDERLINE_TEXT_FLAG //下划线
                            showContentView?.paint?.isAntiAlias = true //抗锯齿
                        }

                    } else {
                        showContentView?.setTextColor(Color.BLACK)
                    }
                }
            }
        }



        // The batch-empty button shows only on editable rows in a batch update; its label and
        // background follow isBatchEmpty.
        if (!model.readOnly && model.isBatchUpdate) {
            emptyTextView?.visibility = View.VISIBLE
            emptyTextView?.text =
                if (model.isBatchEmpty) LanguagesHelper.uiFormEmpty else LanguagesHelper.uiFormSetEmpty
            emptyTextView?.background =
                resources.getDrawable(if (model.isBatchEmpty) R.drawable.batch_vacant_shape else R.drawable.batch_empty_shape)
        } else {
            emptyTextView?.visibility = View.GONE
        }



    }

    /**
     * Closes the inline editor: it hides the keyboard, shows the value text again, writes the
     * typed text to the display and the model, and recomputes the clear and scan icons. On a row
     * with no open edit it returns at once, so callers can call it on every row.
     */
    fun quickEditEndEdit() {

        if (quickEditIndex == null) return

        // 执行了这个结束编辑 索引置空
        quickEditIndex = null

        val value = quickEditText?.text.toString()
        clearImageView?.let {
            // The clear icon now also hides when the typed text is empty, so a user who deletes
            // all text sees no clear icon.
            it.visibility =
                if (model!!.readOnly || model!!.isBatchUpdate || model!!.maskFieldJSON != null || model!!.fieldModel.notClear || value.isEmpty()) GONE else VISIBLE
        }

        KeyboardKtUtils.hideKeyboardKT(quickEditText!!)
        showContentView?.visibility = VISIBLE
        quickEditText?.visibility = GONE

        showContentView?.text = value
        // The hint is cleared even for an empty value, so an emptied field shows blank text
        // instead of emptyText until the next showString.
        showContentView?.hint = ""
        model?.setFieldValue(value)

        // The scan offset is recomputed because the clear icon may have just appeared or
        // disappeared.
        if (model?.fieldModel?.isScan == true && model?.fieldModel?.xtype == FieldModel.FieldType.TEXT_FIELD) {
            scanImageView?.visibility = VISIBLE
            if (clearImageView?.visibility == View.VISIBLE) {
                scanImageView?.translationX = 0f

            } else {
                scanImageView?.translationX = 50f

            }
        } else {

            scanImageView?.visibility = View.GONE
        }

    }

    /**
     * Opens the inline editor for this row, filled with model.value. A null value loads as an
     * empty string rather than the text "null", because the safe call yields null and
     * isNullOrEmpty catches it.
     */
    private fun showQuickEditText() {

        quickEditIndex = model?.index
        // The user edits this field now, so its change is computed even while the form's loads
        // still hold the formula locks (FormActivity.huifu releases them only once all have ended).
        model?.formulaLock = false

        showContentView?.visibility = GONE
        quickEditText?.visibility = VISIBLE

        quickEditText?.setText(if (this.model?.value?.toString().isNullOrEmpty()) "" else this.model?.value?.toString())
        quickEditText?.isFocusable = true
        quickEditText?.isFocusableInTouchMode = true
        quickEditText?.requestFocus()
        // Number fields get a signed decimal number keyboard; all other fields get multi-line
        // text.
        quickEditText?.inputType =
            if (this.model?.fieldModel?.xtype == FieldModel.FieldType.NUMBER_FIELD) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

        // The cursor goes to the end of the loaded text, so typing appends to it.
        val len = quickEditText?.text?.length
        len?. let {quickEditText?.setSelection(it) }

        // The soft keyboard is asked for 100 ms after requestFocus, through a delayed post on the
        // editor, not right away.
        var imm: InputMethodManager =
            quickEditText?.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        quickEditText?.postDelayed({ imm.showSoftInput(quickEditText, 0) }, 100)

    }

    /**
     * Converts a dp value to pixels through DeviceHelper.getPixel using this view's context.
     */
    private fun getPxi(dpValue: Float): Int {

        return DeviceHelper.getPixel(context, dpValue);
    }

    fun updateModelText() {
    }

    /**
     * Rejects insertions that contain emoji or symbol characters. Each character from start to end
     * is checked, and a UTF-16 surrogate (code points above U+FFFF are encoded with these) or an
     * OTHER_SYMBOL character such as © turns the whole insertion into one "?" after showing a
     * message. Example: pasting "a1" plus a face emoji inserts "?" alone.
     */
    inner class EmojiInputFilter : InputFilter {

        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {

            for (i in start until end) {

                if (source != null) {
                    val type = Character.getType(source[i])

                    if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {

                        Global.showMessage("不能输入表情")

                        return "?"

                    }

                }

            }

            // Returning null keeps the inserted text unchanged.
            return null

        }

    }




}
