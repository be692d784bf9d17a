package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.viewModels.WorkMenuGroupModel
import com.talvidor.crmv.viewModels.WorkMenuModel
import com.talvidor.crmv.views.WorkMenuGroupView

/** The work/support menu: one WorkMenuGroupView per group; opening a group redraws the list. */
class WorkListAdapter(context: Context, objects: List<WorkMenuGroupModel>) : ArrayAdapter<WorkMenuGroupModel>(context, 0, objects) {
    private var selectItemHandle: ((WorkMenuModel) -> Unit)? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? WorkMenuGroupView ?: WorkMenuGroupView(context)
        view.setIsOneGroup(count == 1)
        view.setIsLast(position == count - 1)
        view.bindOpenGroup { notifyDataSetChanged() }
        view.bindSelectItem { selectItemHandle?.invoke(it) }
        getItem(position)?.let { view.setModel(it) }
        return view
    }

    fun bindSelectItem(handle: (WorkMenuModel) -> Unit) {
        selectItemHandle = handle
    }
}
