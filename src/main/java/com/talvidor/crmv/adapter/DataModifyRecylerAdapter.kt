/*
 * Shows a list of JSON objects as rows, each row filling three text views from the object's
 * "fieldText", "originalText" and "currentText" values. setData swaps in a new batch and asks the
 * list to redraw. Every row uses one cell view type, created in onCreateViewHolder and filled in
 * onBindViewHolder.
 */
package com.talvidor.crmv.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.helper.JSONHelper.parseString
import com.talvidor.crmv.views.DataModifCellView

import org.json.JSONObject

class DataModifyRecylerAdapter(val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    interface MyclickListener {
        fun onItemClickListener(postion: Int)
    }
    var list = mutableListOf<JSONObject>()
    /**
     * Empties the adapter's own list and refills it with the given elements, so later changes to
     * the caller's list object are not seen here.
     */
    fun setData(data:List<JSONObject>){
        list.clear()
        list.addAll(data)
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = DataModifCellView(context)
        return CellHolder(view)
    }
    override fun getItemCount(): Int {
        if (list.size > 0) {
            return list.size
        }
        return 0
    }

    /**
     * The cast cannot fail, because onCreateViewHolder only ever returns CellHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val json = list[position]
        var cHolder = holder as CellHolder
        cHolder.title.text = parseString(json,"fieldText")
        cHolder.frist.text = parseString(json,"originalText")
        cHolder.two.text = parseString(json,"currentText")
    }
    /**
     * Looks up the three text views once per cell, so binding a recycled cell only sets their
     * text.
     */
    class CellHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title:TextView = itemView.findViewById<TextView>(R.id.title)
        var frist:TextView= itemView.findViewById<TextView>(R.id.frist)
        var two:TextView = itemView.findViewById<TextView>(R.id.two)
    }

}
