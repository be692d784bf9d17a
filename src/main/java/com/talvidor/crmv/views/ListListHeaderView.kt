/*
 * Shows a horizontally scrolling strip of summary cards: first a record-count card, then one card
 * per summed field. setSummary turns the count and the JSON summaries into ItemModel rows. Each
 * row's label comes from the module model when it has one, and large amounts are scaled down.
 * setSummary then installs a new RecyclerAdapter, whose RecyclerViewHolder picks an icon from
 * isMoney and fills two text views. initLayout inflates the layout and finds the RecyclerView, so
 * it must run before setSummary can show anything.
 */
package com.talvidor.crmv.views

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.ModuleModel
import com.talvidor.crmv.extents.parseDouble
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

class ListListHeaderView : RelativeLayout {

    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerAdapter? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.list_list_header_view, this)
        recyclerView = findViewById(R.id.recycler_view) as? RecyclerView
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Starts with a single "0" count card; because there is only one item, that card spans the
        // full width.
        setSummary("0", listOf(), null)
    }

    /**
     * 设置汇总数量
     */
    fun setSummary(total: String, summaryList: List<JSONObject>, moduleModel: ModuleModel?) {
        val itemModelList = mutableListOf<ItemModel>()
        // The record-count card always comes first and never gets the money icon.
        itemModelList.add(ItemModel(total, LanguagesHelper.uiListRecordNumber, false))
        summaryList.forEach {
            // 获取字段名和汇总值
            var title = it.parseString("fieldName")
            var totalNumber = it.parseDouble("summary")
            // 通过定义获取字段名
            val fieldLabel = moduleModel?.getFieldTitle(title)
            if (null != fieldLabel) {
                title = fieldLabel
            }
            // 如果数额比较大，转换为万元单位显示
            val isBigNumber = totalNumber > 10000
            if (isBigNumber) {
                totalNumber /= 10000
                title += "(万)"
            }
            // String.format without a locale uses the device default, so the decimal separator
            // follows the locale.
            val totalText = String.format("%.2f", totalNumber)
            itemModelList.add(ItemModel(totalText, title, true))
        }
        // Each call installs a new adapter in place of any previous one.
        recyclerView?.adapter = RecyclerAdapter(context, itemModelList)
    }

    /**
     * total is already display text; isMoney only chooses the icon.
     */
    private data class ItemModel(val total: String, val title: String, val isMoney: Boolean)

    private class RecyclerViewHolder
    constructor(view: View) : RecyclerView.ViewHolder(view) {

        private var totalImageView: ImageView? = null
        private var totalTextView: TextView? = null
        private var totalTitleTextView: TextView? = null

        init {
            totalImageView = view.findViewById(R.id.total_image_view) as? ImageView
            totalTextView = view.findViewById(R.id.total_text_view) as? TextView
            totalTitleTextView = view.findViewById(R.id.total_title_text_view) as? TextView
        }

        fun setModel(model: ItemModel) {
            if (model.isMoney) {
                totalImageView?.setImageResource(R.mipmap.list_summary_money)
            } else {
                totalImageView?.setImageResource(R.mipmap.list_summary_total)
            }
            totalTextView?.text = model.total
            totalTitleTextView?.text = model.title
        }
    }

    private class RecyclerAdapter
    constructor(val context: Context, var itemModelList: MutableList<ItemModel>) : RecyclerView.Adapter<RecyclerViewHolder>() {

        // Replaces the rows in place and redraws every row.
        fun setData(data: List<ItemModel>) {
            itemModelList.clear()
            itemModelList.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val view = LayoutInflater.from(context).inflate(R.layout.list_list_header_item_view, parent, false)
            // A lone card fills the parent; otherwise each card is half the screen width, so two
            // are visible at once and any further cards scroll.
            view.layoutParams.width = if (itemModelList.size == 1) ViewGroup.LayoutParams.MATCH_PARENT else DeviceHelper.getWidthPixels(context) / 2
            return RecyclerViewHolder(view)
        }

        override fun getItemCount(): Int {
            return itemModelList.size
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            holder?.setModel(itemModelList[position])
        }

    }
}
