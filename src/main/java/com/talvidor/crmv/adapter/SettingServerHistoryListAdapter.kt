/*
 * Shows each server history string in a setting_server_history_item row, storing the row's
 * TextView itself as the view tag so that recycled rows skip the lookup.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R

class SettingServerHistoryListAdapter(context: Context, objects: List<String>) : ArrayAdapter<String>(context, 0, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder = convertView?.tag as? TextView

        val view: View

        var textView: TextView? = viewHolder
        if (convertView == null || viewHolder == null) {
            view = LayoutInflater.from(context).inflate(R.layout.setting_server_history_item, parent, false)
            textView  = view.findViewById<View>(R.id.title_text_view) as? TextView
            view.tag = textView
        } else {
            view = convertView
        }

        // The item comes from ArrayAdapter's own list, since no count or item override replaces it
        // here.
        textView?.text = getItem(position)

        return view
    }
}
