/*
 * Renders audit process entries either as a title row or as a detail row of six label and value
 * pairs, choosing the layout for each item by its isTitle flag. Title rows are inflated fresh on
 * every call and never cached. Detail rows reuse a convertView only when its tag holds this
 * adapter's ViewHolder, so a recycled title row is dropped and a detail layout is inflated
 * instead. Items come from the list handed to ArrayAdapter.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.ShowAuditProcessItemModel

class ShowAuditProcessListAdapter(context: Context, objects: List<ShowAuditProcessItemModel>) : ArrayAdapter<ShowAuditProcessItemModel>(context, 0, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A null item yields an empty placeholder View instead of failing.
        val model: ShowAuditProcessItemModel = getItem(position) ?: return View(context)

        // Title rows ignore convertView and set no tag, which is what lets the tag check below
        // reject them on reuse.
        if (model.isTitle) {
            val view = LayoutInflater.from(context).inflate(R.layout.show_audit_process_title_view, parent, false)
            val titleTextView = view.findViewById<View>(R.id.title_text_view) as? TextView
            titleTextView?.text = model.title
            return view
        }

        val viewHolder = convertView?.tag as? ViewHolder

        val view: View
        val holder: ViewHolder

        if (convertView == null || viewHolder == null) {
            view = LayoutInflater.from(context).inflate(R.layout.show_audit_process_item_view_new, parent, false)

            // Twelve lookups in title and content pairs, in the order the ViewHolder constructor
            // declares them; a missing id leaves a null field, which the ?. calls below then skip.
            holder = ViewHolder(
                    view.findViewById<View>(R.id.mingcheng_title) as? TextView,
                    view.findViewById<View>(R.id.mingcheng_content) as? TextView,
                    view.findViewById<View>(R.id.start_title) as? TextView,
                    view.findViewById<View>(R.id.start_content) as? TextView,
                    view.findViewById<View>(R.id.end_title) as? TextView,
                    view.findViewById<View>(R.id.end_content) as? TextView,
                    view.findViewById<View>(R.id.ren_title) as? TextView,
                    view.findViewById<View>(R.id.ren_content) as? TextView,
                    view.findViewById<View>(R.id.result_title) as? TextView,
                    view.findViewById<View>(R.id.result_content) as? TextView,
                    view.findViewById<View>(R.id.other_title) as? TextView,
                    view.findViewById<View>(R.id.other_content) as? TextView
            )

            view.tag = holder
        } else {
            view = convertView
            holder = viewHolder
        }

        // Each label gets a trailing colon, so a mingcheng of "Name" shows as "Name:", while each
        // content value is shown as stored.
        holder.mingcheng?.text = "${model.mingcheng}:"
        holder.mingcheng_content?.text = model.mingcheng_content

        holder.start?.text = "${model.start}:"
        holder.start_content?.text = model.start_content

        holder.end?.text = "${model.end}:"
        holder.end_content?.text = model.end_content

        holder.ren?.text = "${model.ren}:"
        holder.ren_content?.text = model.ren_content

        holder.result?.text = "${model.result}:"
        holder.result_content?.text = model.result_content

        holder.other?.text = "${model.other}:"
        holder.other_content?.text = model.other_content

        return view
    }

    /**
     * Caches the row's twelve TextViews so that reuse avoids repeated findViewById calls; a field
     * is null when its id is missing from the layout.
     */
    private data class ViewHolder(val mingcheng: TextView?,
                          val mingcheng_content: TextView?,
                          val start: TextView?,
                          val start_content: TextView?,
                          val end: TextView?,
                          val end_content: TextView?,
                          val ren: TextView?,
                          val ren_content: TextView?,
                          val result: TextView?,
                          val result_content: TextView?,
                          val other: TextView?,
                          val other_content: TextView?)
}
