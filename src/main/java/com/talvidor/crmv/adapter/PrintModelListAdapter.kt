/*
 * Shows the name of each PrintModelModel in a one-text row, reading rows from a replaceable list
 * instead of the one given to ArrayAdapter. updateModelList swaps that list and redraws. getView
 * inflates print_model_item only when no reusable row exists and keeps its title TextView in a
 * ViewHolder stored as the view tag.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.PrintModelModel

class PrintModelListAdapter(context: Context, objects: List<PrintModelModel>) : ArrayAdapter<PrintModelModel>(context, 0, objects) {
    /**
     * Held by reference, not copied, so later changes to the caller's list appear on the next
     * redraw.
     */
    private var modelList: List<PrintModelModel> = objects

    override fun getCount(): Int {
        return modelList.size
    }

    override fun getItem(position: Int): PrintModelModel {
        return modelList.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder = convertView?.tag as? ViewHolder

        val view: View
        val holder: ViewHolder

        // A convertView without a ViewHolder tag cannot be reused, so a fresh row is inflated.
        if (convertView == null || viewHolder == null) {
            view = LayoutInflater.from(context).inflate(R.layout.print_model_item, parent, false)
            holder = ViewHolder(
                    view.findViewById<View>(R.id.title_text_view) as? TextView
            )
            view.tag = holder
        } else {
            view = convertView
            holder = viewHolder
        }

        val model: PrintModelModel = getItem(position)
        holder.titleTextView?.text = model.name

        return view
    }

    fun updateModelList(modelList: List<PrintModelModel>) {
        this.modelList = modelList
        notifyDataSetChanged()
    }

    private data class ViewHolder(val titleTextView: TextView?)
}
