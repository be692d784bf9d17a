/*
 * Shows one titled group of work menu entries as a grid four cells wide, with an arrow that
 * expands or collapses the group when it has more than four entries. setModel sets the title and
 * arrow, then rebuilds the grid from the model's menu list. Each cell gets an icon, a name and an
 * optional record badge, and reports taps through the bound item handler. Tapping the arrow flips
 * the model's isOpen flag and passes the model to the open-group handler, but this view does not
 * redraw itself; the grid and arrow change only when setModel is called again.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.OffLineHelper
import com.talvidor.crmv.viewModels.WorkMenuGroupModel
import com.talvidor.crmv.viewModels.WorkMenuModel

class WorkMenuGroupView: LinearLayout {
    private var headerLayout: RelativeLayout? = null
    private var titleTextView: TextView? = null
    private var rightImageView: ImageView? = null
    private var contentLayout: RelativeLayout? = null
    private var spaceView: View? = null

    private var model = null as WorkMenuGroupModel?

    private var openGroupHandle: ((model: WorkMenuGroupModel) -> Unit)? = null
    private var selectItemHandle: ((model: WorkMenuModel) -> Unit)? = null

    /**
     * When true, the header is hidden and the grid shows every entry even while closed. The flag
     * is read inside setContentLayout, so setIsOneGroup must run before setModel to affect the
     * grid.
     */
    private var isOneGroup = false
    private var isLast = false

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_menu_group_view, this)
        this.headerLayout = findViewById<View>(R.id.header_layout) as? RelativeLayout
        this.titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        this.rightImageView = findViewById<View>(R.id.right_image_view) as? ImageView
        this.contentLayout = findViewById<View>(R.id.content_layout) as? RelativeLayout
        this.spaceView = findViewById(R.id.space_view)

        rightImageView?.setOnClickListener {
            val model = model
            if (model != null) {
                model.isOpen = !model.isOpen

                openGroupHandle?.invoke(model)
            }
        }
    }

    fun setIsLast(isLast: Boolean) {
        this.isLast = isLast
        // This makes the space view visible whenever isLast is false, so calling it after
        // setIsOneGroup(true) shows the space again.
        this.spaceView?.visibility = if (this.isLast) View.GONE else View.VISIBLE
    }

    fun setIsOneGroup(isOneGroup: Boolean) {
        this.isOneGroup = isOneGroup
        if (this.isOneGroup) {
            headerLayout?.visibility = View.GONE
            spaceView?.visibility = View.GONE
        }
    }

    fun setModel(model: WorkMenuGroupModel) {
        this.model = model
        this.titleTextView?.text = model.title

        // With four or fewer entries everything fits in one row, so no expand arrow is shown.
        if (model.menuList.size <= 4) {
            rightImageView?.visibility = View.GONE
        } else {
            rightImageView?.visibility = View.VISIBLE
            rightImageView?.setImageResource(if (model.isOpen) R.mipmap.work_close else R.mipmap.work_open)
        }

        setContentLayout(model)
    }

    fun bindOpenGroup(handle: (model: WorkMenuGroupModel) -> Unit) {
        openGroupHandle = handle
    }

    fun bindSelectItem(handle: (model: WorkMenuModel) -> Unit) {
        selectItemHandle = handle
    }

    private fun setContentLayout(model: WorkMenuGroupModel) {
        contentLayout?.removeAllViews()

        // 一行分 4 个
        val itemWidth = (DeviceHelper.getWidth(context) / 4).toFloat()

        for (index in 0 until model.menuList.size) {
            if (!model.isOpen) {
                // 未展开时只显示 4 个
                if (index >= 4 && !isOneGroup) {
                    break
                }
            }
            val itemModel = model.menuList[index]

            val itemView = LayoutInflater.from(context).inflate(R.layout.work_menu_item_view, null, false)
            val iconImageView = itemView.findViewById<View>(R.id.icon_image_view) as? ImageView
            val nameTextView = itemView.findViewById<View>(R.id.title_text_view) as? TextView
            val recordsNumTextView = itemView.findViewById<TextView>(R.id.records_num_text_view)
            val moduleId = ModuleHelper.getUnderLineModuleId(itemModel.moduleId)
            // The offline check uses the id returned by getUnderLineModuleId, while the normal
            // icon is looked up with the raw moduleId.
            if (OffLineHelper.isOffLineMoudel(context, moduleId)) {
                iconImageView?.setImageResource(R.mipmap.module_offlinedef)
            } else {
                iconImageView?.setImageResource(ModuleHelper.getModuleIcon(itemModel.moduleId))
            }
            nameTextView?.text = itemModel.title
            // Each cell is inflated fresh, so the badge only needs to be shown for non-zero counts
            // and never has to be hidden again.
            if (itemModel.recordsNum != 0) {
                recordsNumTextView.visibility = View.VISIBLE
                recordsNumTextView.text = "${itemModel.recordsNum}"
            }
            // Cells are placed with absolute margins: the column is index % 4, the row is index /
            // 4, each row is 110 units tall, and all values pass through getPxi. For example,
            // index 5 lands in column 1 and row 1, so leftMargin is getPxi(itemWidth) and
            // topMargin is getPxi(110).
            val params = RelativeLayout.LayoutParams(getPxi(itemWidth), getPxi(110f))
            params.leftMargin = getPxi(itemWidth * (index % 4))
            params.topMargin = getPxi((index / 4 ).toFloat() * 110f)
            contentLayout?.addView(itemView, params)

            itemView.setOnClickListener {
                selectItemHandle?.invoke(itemModel)
            }
        }
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }

}
