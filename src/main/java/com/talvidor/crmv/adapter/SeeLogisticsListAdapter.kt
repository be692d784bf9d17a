package com.talvidor.crmv.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.talvidor.crmv.viewModels.SeeLogisticsItemModel
import com.talvidor.crmv.views.SeeLogisticsItemView

/** Rows of the logistics route, newest first. */
class SeeLogisticsListAdapter(context: Context, modelList: List<SeeLogisticsItemModel>) : ArrayAdapter<SeeLogisticsItemModel>(context, 0, modelList) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView as? SeeLogisticsItemView ?: SeeLogisticsItemView(context)
        getItem(position)?.let { view.setModel(it) }
        return view
    }
}
