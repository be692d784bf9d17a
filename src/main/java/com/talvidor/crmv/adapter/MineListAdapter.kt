package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.MineListItemModel
import com.talvidor.crmv.viewModels.MineListItemSplitStyle
import com.talvidor.crmv.viewModels.MineListItemType

/** Rows of the Mine tab; EMPTY rows are grey spacers, and a row's split style decides whether a line closes it. */
class MineListAdapter(context: Context, objects: List<MineListItemModel>) : ArrayAdapter<MineListItemModel>(context, 0, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.mine_list_item, parent, false)
        val model = getItem(position) ?: return view
        val isEmpty = model.itemType == MineListItemType.EMPTY
        view.findViewById<View>(R.id.content_layout)?.visibility = if (isEmpty) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.space_view)?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.icon_image_view)?.apply { if (model.icon != 0) setImageResource(model.icon) }
        view.findViewById<TextView>(R.id.title_text_view)?.text = model.title
        view.findViewById<View>(R.id.split_line_view)?.visibility =
                if (!isEmpty && (model.splitStyle == MineListItemSplitStyle.TOP || model.splitStyle == MineListItemSplitStyle.MIDDLE)) View.VISIBLE else View.GONE
        return view
    }
}
