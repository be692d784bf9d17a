/*
 * Builds a title bar from the custom_title_view layout, with a back area, a tappable title with an
 * arrow, a "quick" slot, and a right slot that shows text in one or two text views or an image.
 * The setup methods change each slot's content and visibility. The bind methods store callbacks
 * that the click listeners wired in initLayout read at click time, so binding can happen any time
 * after construction. Title selection is kept in the title layout's selected flag, and it only
 * toggles after setChangeTitle(true). Clicks on the quick or right slots clear the selection
 * before running their callbacks.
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

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.LanguagesHelper

/** 自定义标题视图. */
class CustomTitleView : RelativeLayout {
    private var backLayout: LinearLayout? = null
    private var titleLayout: LinearLayout? = null
    private var titleTextView: TextView? = null
    private var titleImageView: ImageView? = null
    private var quickLayout: RelativeLayout? = null
    private var quickTextView: TextView? = null
    private var quickImageView: ImageView? = null
    private var rightLayout: RelativeLayout? = null
    private var rightTextView: TextView? = null
    private var rightTextView1: TextView? = null
    private var rightImageView: ImageView? = null
    private var bottomSplitLineView: View? = null


    private var backHandle: (() -> Unit)? = null
    private var rightHandle: (() -> Unit)? = null
    private var rightChaiFenHandle: (() -> Unit)? = null
    private var quickHandle: (() -> Unit)? = null
    /**
     * Set only through setChangeTitle, and read by titleClickEvent to decide whether a title tap
     * does anything.
     */
    private var isChangeTitle = false // 是否是选择

    private var titleChangeHandle: ((Boolean) -> Unit)? = null // 标题点击


    constructor(context: Context)
            : super(context) {
        this.initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {
        this.initLayout(context)
    }


    /**
     * Inflates the layout with this view as its root, so the findViewById calls below search the
     * inflated children. Each lookup uses as?, so a missing or wrongly typed view becomes null and
     * every later ?. call on it does nothing.
     */
    private fun initLayout(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.custom_title_view, this)

        this.backLayout = findViewById<View>(R.id.back_layout) as? LinearLayout
        this.titleLayout = findViewById<View>(R.id.title_layout) as? LinearLayout
        this.titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        this.titleImageView = findViewById<View>(R.id.title_image_view) as? ImageView

        this.quickLayout = findViewById<View>(R.id.quick_layout) as? RelativeLayout
        this.quickTextView = findViewById<View>(R.id.quick_text_view) as? TextView
        this.quickImageView = findViewById<View>(R.id.quick_image_view) as? ImageView

        this.rightLayout = findViewById<View>(R.id.right_layout) as? RelativeLayout
        this.rightTextView = findViewById<View>(R.id.right_text_view) as? TextView
        this.rightTextView1 = findViewById<View>(R.id.right_text_view1) as? TextView
        this.rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView

        this.bottomSplitLineView = findViewById<View>(R.id.bottom_split_line_view)


        val backTextView = findViewById<View>(R.id.back_text_view) as? TextView
        // The back label is filled once, at construction, from LanguagesHelper.
        backTextView?.text = LanguagesHelper.operationBack


        // Each listener reads its handler field only when clicked, so a later bind call still
        // takes effect, and an unbound handler makes the click a no-op.
        this.backLayout?.setOnClickListener {
            this.backHandle?.invoke()
        }
        this.titleLayout?.setOnClickListener { this.titleClickEvent(it) }
        this.quickLayout?.setOnClickListener {
            // Tapping the quick or right slot resets the title to unselected, so its colour and
            // arrow go back to the default look before the callback runs.
            this.setTitleSelected(false)
            this.quickHandle?.invoke()
        }
        this.rightLayout?.setOnClickListener {
            this.setTitleSelected(false)
            this.rightHandle?.invoke()
        }
        // This text view has its own listener, so a tap on it runs rightChaiFenHandle instead of
        // rightHandle, and it also clears the title selection.
        this.rightTextView1?.setOnClickListener {
            this.setTitleSelected(false)
            this.rightChaiFenHandle?.invoke()
        }
    }

    //region Title

    private fun titleClickEvent(v: View) {
        if (!this.isChangeTitle) {
            return
        }
        // Flips the clicked title layout's selected flag, passes the new state to the handler,
        // then applies the matching colour and arrow. For example, a first tap turns false into
        // true, the handler gets true, and the arrow becomes arrow_top_blue.
        v.isSelected = !v.isSelected
        this.titleChangeHandle?.invoke(v.isSelected)
        this.setTitleSelected(v.isSelected)
    }


    //endregion

    //region Help Setup

    /** 隐藏返回层显示. */
    fun hideBackLayout(isHidden: Boolean) {
        this.backLayout?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }

    /** 设置标题. */
    fun setTitle(title: String) {
        this.titleTextView?.text = title
    }

    /** 设置是否能够改变标题. */
    fun setChangeTitle(enable: Boolean) {
        this.isChangeTitle = enable
        if (enable) {
            this.titleImageView?.visibility = View.VISIBLE
        } else {
            this.titleImageView?.visibility = View.GONE
        }
    }

    /** 设置标题选中. */
    fun setTitleSelected(isSelected: Boolean) {
        // Keeps titleLayout's selected flag in step, because titleClickEvent toggles from this
        // flag. Calling this with false after a selection means the next tap selects again.
        this.titleLayout?.isSelected = isSelected
        if (isSelected) {
            this.titleTextView?.setTextColor(this.resources.getColor(R.color.operation_title_color))
            this.titleImageView?.setImageResource(R.mipmap.arrow_top_blue)
        } else {
            this.titleTextView?.setTextColor(Color.BLACK)
            this.titleImageView?.setImageResource(R.mipmap.arrow_bottom_gray)
        }
    }

    /** 设置快速. */
    fun setQuickTitle(title: String) {
        // An empty string hides the whole quick slot. Otherwise the text shows and the image
        // hides, so setQuickTitle and setQuickImage replace each other.
        if (title.isEmpty()) {
            this.quickLayout?.visibility = View.GONE
        } else {
            this.quickLayout?.visibility = View.VISIBLE
            this.quickTextView?.visibility = View.VISIBLE
            this.quickTextView?.text = title
            this.quickImageView?.visibility = View.GONE
        }
    }

    /** 设置快速. */
    fun setQuickImage(image: String) {
        if (image.isEmpty()) {
            this.quickLayout?.visibility = View.GONE
        } else {
            this.quickLayout?.visibility = View.VISIBLE
            this.quickTextView?.visibility = View.GONE
            this.quickImageView?.visibility = View.VISIBLE

            // An unknown key gives null, which leaves the image view visible with whatever image
            // it had before.
            val imageResource = getImageResource(image)
            if (imageResource != null) {
                this.quickImageView?.setImageResource(imageResource)
            }
        }
    }

    /** 设置右边标题. */
    fun setRightTitle(title: String) {
        // An empty title hides the whole right layout, including rightTextView1 and the image.
        if (title.isEmpty()) {
            this.rightLayout?.visibility = View.GONE
        } else {
            this.rightLayout?.visibility = View.VISIBLE
            this.rightTextView?.visibility = View.VISIBLE
            this.rightTextView?.text = title
            this.rightImageView?.visibility = View.GONE
        }
    }

    /** 设置右边拆分标题. */
    fun setRightTitle1(title: String) {
        // As in setRightTitle, an empty string hides the entire right layout, not just this text
        // view.
        if (title.isEmpty()) {
            this.rightLayout?.visibility = View.GONE
        } else {
            this.rightLayout?.visibility = View.VISIBLE
            this.rightTextView1?.visibility = View.VISIBLE
            this.rightTextView1?.text = title
            this.rightImageView?.visibility = View.GONE
        }
    }


    /** 隐藏右边拆分标题. */
    fun hiddenCha(isHidden: Boolean) {
        // Only rightTextView1 changes here; the right layout's own visibility is left as it was.
        if (isHidden) {
            this.rightTextView1?.visibility = View.GONE
        } else {
            this.rightTextView1?.visibility = View.VISIBLE
        }
    }

    /** 设置右边图片. */
    fun setRightImage(image: String) {
        if (image.isEmpty()) {
            this.rightLayout?.visibility = View.GONE
        } else {
            this.rightLayout?.visibility = View.VISIBLE
            // Image mode hides both right text views, so a later setRightTitle or setRightTitle1
            // must bring its own text view back.
            this.rightTextView1?.visibility = View.GONE
            this.rightTextView?.visibility = View.GONE
            this.rightImageView?.visibility = View.VISIBLE

            val imageResource = getImageResource(image)
            if (imageResource != null) {
                this.rightImageView?.setImageResource(imageResource)
            }
        }
    }

    /** 隐藏下边线条. */
    fun hideBottomSplitLineView(isHidden: Boolean = true) {
        // With the default argument, a call with no value hides the line.
        this.bottomSplitLineView?.visibility = if (isHidden) View.GONE else View.VISIBLE
    }


    /** 绑定返回. */
    fun bindBack(handle: () -> Unit) {
        this.backHandle = handle
    }

    /** 绑定标题改变. */
    fun bindTitleChange(handle: (Boolean) -> Unit) {
        this.titleChangeHandle = handle
    }

    /** 绑定快速点击. */
    fun bindQuick(handle: () -> Unit) {
        this.quickHandle = handle
    }

    /** 绑定右边点击. */
    fun bindRight(handle: () -> Unit) {
        this.rightHandle = handle
    }

    /** 绑定右边拆分点击. */
    fun bindChaiFen(handle: () -> Unit) {
        this.rightChaiFenHandle = handle
    }

    //endregion

    /** 获取图片资源. */
    private fun getImageResource(image: String): Int? {
        // Maps the three fixed keys to mipmap ids; any other string, including an empty one,
        // returns null.
        when (image) {
            "operation_menu" -> return R.mipmap.operation_menu
            "operation_add_photo" -> return R.mipmap.operation_add_photo
            "operation_correlation" -> return R.mipmap.operation_correlation
        }
        return null
    }
}
