package com.talvidor.crmv.fragment

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import org.json.JSONObject

/**
 * 多选：选项为字段的 items（{boxLabel, inputValue}），值为以逗号连接的 inputValue
 */
class FieldEditMultiSelectFragment : Fragment() {
    private var itemList: List<JSONObject> = emptyList()
    private var initValues: List<String> = emptyList()
    private var listView: ListView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_multi_select, container, false)
        listView = view.findViewById(R.id.list_view)
        listView?.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView?.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, itemList.map { textOf(it) })
        itemList.forEachIndexed { index, item -> listView?.setItemChecked(index, initValues.contains(valueOf(item))) }
        return view
    }

    fun setItemList(items: List<JSONObject>?) {
        itemList = items ?: emptyList()
    }

    fun setSelectedValues(values: String) {
        initValues = values.split(",").filter { it.isNotEmpty() }
    }

    fun getSelectedValues(): String {
        val checked = listView?.checkedItemPositions ?: return initValues.joinToString(",")
        return itemList.filterIndexed { index, _ -> checked.get(index) }.joinToString(",") { valueOf(it) }
    }

    private fun textOf(item: JSONObject) = item.parseString("boxLabel").ifEmpty { item.parseString("text") }

    private fun valueOf(item: JSONObject) = item.parseString("inputValue").ifEmpty { item.parseString("value") }
}
