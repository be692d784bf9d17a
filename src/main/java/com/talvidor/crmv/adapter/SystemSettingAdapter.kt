package com.talvidor.crmv.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.viewModels.SystemSettingModel

/** Setting rows: title on the left, description on the right, a line under every row but a block's last. */
class SystemSettingAdapter(context: Context, objects: List<SystemSettingModel>) : ArrayAdapter<SystemSettingModel>(context, 0, objects.toMutableList()) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.system_setting_item, parent, false)
        val model = getItem(position) ?: return view
        view.findViewById<TextView>(R.id.title_text_view)?.text = model.title
        view.findViewById<TextView>(R.id.description_text_view)?.text = model.description
        view.findViewById<View>(R.id.split_line_view)?.visibility = if (model.splitLineStyle == SystemSettingModel.SplitLineStyle.TOP ||
                model.splitLineStyle == SystemSettingModel.SplitLineStyle.MIDDLE) View.VISIBLE else View.GONE
        return view
    }

    fun setModelList(modelList: List<SystemSettingModel>) {
        setNotifyOnChange(false)
        clear()
        addAll(modelList)
        notifyDataSetChanged()
    }
}
