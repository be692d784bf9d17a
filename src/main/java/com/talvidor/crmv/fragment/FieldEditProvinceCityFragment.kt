package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.talvidor.crmv.R

/**
 * 省市区选择：列出传入的省份或城市，点选即返回
 */
class FieldEditProvinceCityFragment : Fragment() {
    private var areaList: List<String> = emptyList()
    private var didSelectedAreaHandle: ((String) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_province_city, container, false)
        val listView = view.findViewById<ListView>(R.id.list_view)
        listView.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, areaList)
        listView.setOnItemClickListener { _, _, position, _ -> didSelectedAreaHandle?.invoke(areaList[position]) }
        return view
    }

    fun setAreaList(list: List<String>) {
        areaList = list
    }

    fun bindDidSelectedArea(handle: (String) -> Unit) {
        didSelectedAreaHandle = handle
    }
}
