/*
 * Renders one notification row from a ListListItemModel. Each setModel call writes every visible
 * field, so the view can be rebound to another item without keeping any state of its own. The
 * checkbox follows isCheck and isSelected, and the icon comes from ModuleHelper based on isRead.
 * The row shows firstVal, secondVal and thirdVal as title, content and read text, and combines
 * fifthVal and fourthVal into the date line.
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
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.viewModels.ListListItemModel

class ListListNotifyItemView : LinearLayout {

    private var checkLayout: RelativeLayout? = null
    private var checkImageView: ImageView? = null
    private var moduleImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var contentTextView: TextView? = null
    private var readTextView: TextView? = null
    private var dateCreatedTextView: TextView? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context)
                .inflate(R.layout.list_list_notify_item_view, this)

        checkLayout = findViewById<View>(R.id.check_layout) as? RelativeLayout
        checkImageView = findViewById<View>(R.id.check_image_view) as? ImageView
        moduleImageView = findViewById<View>(R.id.module_image_view) as? ImageView
        titleTextView = findViewById<View>(R.id.title_text_view) as? TextView
        contentTextView = findViewById<View>(R.id.content_text_view) as? TextView
        readTextView = findViewById<View>(R.id.read_text_view) as? TextView
        dateCreatedTextView = findViewById<View>(R.id.date_created_text_view) as? TextView
    }

    fun setModel(model: ListListItemModel) {
        checkLayout?.visibility = if(model.isCheck) LinearLayout.VISIBLE else LinearLayout.GONE
        // The checkbox image is only set in check mode. Otherwise the layout is hidden.
        if(model.isCheck){
            checkImageView?.setImageResource(if(model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
        }
        moduleImageView?.setImageResource(ModuleHelper.getModuleIconOfNotify(model.isRead))
        titleTextView?.setText(model.firstVal)
        contentTextView?.setText(model.secondVal)
        readTextView?.setText(model.thirdVal)

        // With fifthVal "A" and fourthVal "B", the line reads "A | B". When fifthVal is empty,
        // only "B" is shown, with no separator.
        dateCreatedTextView?.setText(if(model.fifthVal.isEmpty()) model.fourthVal else "${model.fifthVal} | ${model.fourthVal}")
    }

}
