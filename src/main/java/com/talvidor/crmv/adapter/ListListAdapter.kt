/*
 * Feeds a ListView with ListListItemModel rows, building one of three row view classes chosen by
 * the list style fixed at construction. Rows are drawn from a private mutable copy of the items,
 * which updateModelList, updateModel and resetCheck change before asking the list to redraw.
 * Callbacks from normal rows are forwarded to handlers bound by the caller, together with the row
 * position.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.talvidor.crmv.dataModels.ViewModel
import com.talvidor.crmv.viewModels.ListListItemModel
import com.talvidor.crmv.views.ListListNormalItemView
import com.talvidor.crmv.views.ListListNotifyItemView
import com.talvidor.crmv.views.ListListStandardItemView

class ListListAdapter(context: Context, private val viewType: ViewModel.ListViewStyle, objects: List<ListListItemModel>) :
        ArrayAdapter<ListListItemModel>(context, 0, objects) {
    /**
     * Private copy read by getCount and getItem; these overrides never consult the list given to
     * the ArrayAdapter superclass, so changes must go through this adapter's update methods.
     */
    private var modelList: MutableList<ListListItemModel> = objects.toMutableList()

    /**
     * Passed to each normal row's setModel; changing it shows only on the next getView, for
     * example after notifyDataSetChanged.
     */
    var isShowOperation = false

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): ListListItemModel {
        return modelList.get(position)
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val model: ListListItemModel = getItem(position)

        // For each style, a recycled convertView is kept only when it is the class that style
        // needs; otherwise the safe cast yields null and a new row view is built.
        if (viewType == ViewModel.ListViewStyle.NOTIFY_ITEM) {
            var view = convertView as? ListListNotifyItemView
            if (view == null) {
                view = ListListNotifyItemView(context)
            }

            view.setModel(model)
            return view
        } else if (viewType == ViewModel.ListViewStyle.STANDARD_ITEM) {
            var view = convertView as? ListListStandardItemView
            if (view == null) {
                view = ListListStandardItemView(context)
            }

            view.setModel(model)
            return view
        } else {
            var view = convertView as? ListListNormalItemView
            if (view == null) {
                view = ListListNormalItemView(context)
            }

            // Rebound on every call because a recycled row may have served another position; the
            // closure captures the current position.
            view.bindNumBlock {
                updateNum?.invoke(it, position)
            }

            view.setModel(model, isShowOperation)
            // FOUR_ITEM also shows the content area and forwards its callback; FIVE_ITEM shows the
            // second layout; any other style adds nothing.
            if (viewType == ViewModel.ListViewStyle.FOUR_ITEM) {
                view.visibleContentLayout(true)
                view.bindItemShowContent {
                    itemShowContentHandler?.invoke(it, position)
                }
            } else if (viewType == ViewModel.ListViewStyle.FIVE_ITEM) {
                view.visibleSecondLayout(true)
            }

            return view
        }
    }

    fun updateModelList(modelList: List<ListListItemModel>) {
        this.modelList = modelList.toMutableList()
        notifyDataSetChanged()
    }

    fun updateModel(model: ListListItemModel, position: Int) {
        // A position at or past the end is ignored silently; with 3 items, position 3 returns
        // without change.
        if (modelList.size <= position) {
            return
        }

        modelList[position] = model
        notifyDataSetChanged()
    }

    /**
     * Clears both flags in place on every model, then redraws all rows.
     */
    fun resetCheck() {
        if (modelList != null) {
            for (model in modelList) {
                model.isCheck = false
                model.isSelected = false
            }
        }

        notifyDataSetChanged()
    }


    /**
     * Null until bindItemShowContent is called; until then the row callback does nothing.
     */
    private var itemShowContentHandler: ((Boolean, Int) -> Unit)? = null

    fun bindItemShowContent(handler: (Boolean, Int) -> Unit) {
        itemShowContentHandler = handler
    }

    /**
     * Receives the string reported by a row's number block plus that row's position; null until
     * bindUpdateNum is called.
     */
    private var updateNum: ((String, Int) -> Unit)? = null

    fun bindUpdateNum(handler: (String, Int) -> Unit) {
        updateNum = handler
    }
}
