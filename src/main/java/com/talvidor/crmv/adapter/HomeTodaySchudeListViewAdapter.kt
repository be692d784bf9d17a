package com.talvidor.crmv.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel
import java.text.SimpleDateFormat
import java.util.Locale

/** 今日日程 rows on the workbench: subject (or description), start time and owner of each schedule. */
class HomeTodaySchudeListViewAdapter(private val context: Context, private val itemList: List<WorkbenchItemPlainModel.ItemModel>) :
        RecyclerView.Adapter<HomeTodaySchudeListViewAdapter.ViewHolder>() {

    interface MyclickListener {
        fun onItemClickListener(postion: Int)
    }

    private var clickListener: MyclickListener? = null

    fun setItemClickListener(listener: MyclickListener) {
        clickListener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val remarkTextView = view.findViewById<TextView>(R.id.remark)
        val timeTextView = view.findViewById<TextView>(R.id.time)
        val ownerTextView = view.findViewById<TextView>(R.id.rightTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_listmark, parent, false))

    override fun getItemCount() = itemList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = itemList[position].record
        holder.remarkTextView?.text = record.parseString("subject").ifEmpty { record.parseString("taskDesc") }
        holder.timeTextView?.text = record.parseString("planStartDate").toDateOfServiceFormat()?.let { SimpleDateFormat("HH:mm", Locale.CHINA).format(it) } ?: ""
        holder.ownerTextView?.text = record.parseString("owner.name")
        holder.itemView.setOnClickListener { clickListener?.onItemClickListener(holder.adapterPosition) }
    }
}
