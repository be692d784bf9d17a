package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.MyFileRecordModel

/**
 * My files: each row shows the file name and when it was saved, with a check box in pick mode.
 */
class MyFileListAdapter(context: Context, objects: List<MyFileRecordModel>) : ArrayAdapter<MyFileRecordModel>(context, 0, objects) {
    private var modelList: MutableList<MyFileRecordModel> = objects.toMutableList()

    override fun getCount(): Int = modelList.size

    override fun getItem(position: Int): MyFileRecordModel = modelList[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.my_file_list_item_view, parent, false)
        val model = getItem(position)
        val checkImageView = view.findViewById<ImageView>(R.id.check_image_view)
        checkImageView.visibility = if (model.isCheck) View.VISIBLE else View.GONE
        checkImageView.setImageResource(if (model.isSelected) R.mipmap.checkbox_select else R.mipmap.checkbox_deselect)
        view.findViewById<TextView>(R.id.title_text_view).text = model.name
        view.findViewById<TextView>(R.id.time_text_view).text = model.time
        return view
    }

    fun setModelList(modelList: List<MyFileRecordModel>) {
        this.modelList = modelList.toMutableList()
        notifyDataSetChanged()
    }

    fun updateModel(model: MyFileRecordModel, position: Int) {
        if (modelList.size <= position) return
        modelList[position] = model
        notifyDataSetChanged()
    }
}
