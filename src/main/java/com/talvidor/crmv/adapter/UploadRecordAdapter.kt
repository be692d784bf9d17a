/*
 * Adapts a list of JSON records to rows that each show a title, an upload button and a delete
 * control in a RecyclerView. Taps on the whole row and on delete go to a MyclickListener given
 * through setListener. Taps on upload go to a lambda given through bindItemUploadClick, which
 * receives the record itself along with its position. Both handlers are nullable and are read only
 * when a click happens, so they can be set after rows are bound. Until a handler is set, its
 * clicks do nothing.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

class UploadRecordAdapter(val context: Context, var list: List<JSONObject>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Receives row and delete taps as positions only. It is null until setListener is called.
     */
    private var itemClickListener: MyclickListener? = null
    private var itemClickUploadHandle: ((JSONObject, Int) -> Unit)? = null
    fun bindItemUploadClick( handle: (JSONObject, Int) -> Unit) {
        itemClickUploadHandle = handle
    }

    interface MyclickListener{
        fun onItemClickListener(postion: Int)
        fun onItemClickDeleteListener(position: Int)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false so that RecyclerView attaches the row itself while the parent
        // still supplies the layout params.
        return UploadRecordCell(LayoutInflater.from(context).inflate(R.layout.slide_upload_record_cell_view, parent, false))
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder creates no other holder type.
        val cell = holder as UploadRecordCell
        // Each handler captures the position at the moment the row is bound, so it reports the
        // index as of that bind.
        cell.itemView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                itemClickListener?.onItemClickListener(position)
            }
        })
        val data = list[position]

        cell.title.text = data.parseString( "title")
        cell.uploadBtn.setOnClickListener {
            // The record is passed along with its position, so the handler does not need to look
            // it up in the list again.
            itemClickUploadHandle?.invoke(data, position)
        }
        cell.deleBtn.setOnClickListener { itemClickListener?.onItemClickDeleteListener(position) }
    }

    fun setListener(listener: MyclickListener){
        itemClickListener = listener
    }

    class UploadRecordCell(itemView: View): RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.title_text_view)
        val uploadBtn: Button = itemView.findViewById(R.id.upload)
        val deleBtn: TextView  = itemView.findViewById(R.id.delete)
        val deleteView: LinearLayout = itemView.findViewById(R.id.deleteView)
    }

}
