/*
 * Shows a searchable single-choice list built from JSON options and passes the tapped option's
 * JSONObject to a bound handler. setOptionList must be called before the view is created, because
 * onCreateView builds the first list from optionList once. Options whose "text" is empty are left
 * out of both the first list and every search result. Each change to the search text rebuilds a
 * filtered list from optionList and swaps it into the adapter. Taps are resolved against that
 * current filtered list.
 */
package com.talvidor.crmv.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView

import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.helper.LanguagesHelper

import org.json.JSONObject

/**
 * 单选
 * */

class FieldEditSelectFragment : Fragment() {

    /**
     * 由外部设置的参数
     * */
    private var optionList: List<JSONObject> =
        emptyList()
    /**
     * Gets the option's own JSONObject, not a copy of its text; while unbound, taps do nothing.
     */
    private var didSelectedItemHandle: ((itemValue: JSONObject )->Unit)? = null

    /**
     * 子视图
     * */
    private var searchView: SearchView? = null
    private var cancelTextView: TextView? = null
    private var listView: ListView? = null

    /**
     * Created in initListView; until then fuzzySearchOption builds its results but has nowhere to
     * put them.
     */
    private var optionAdapter: OptionAdapter? =
        null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_field_edit_select, container, false)

        (view.findViewById<View>(R.id.focus_text_view) as? TextView)?.requestFocus()

        searchView = view.findViewById<View>(R.id.search_view) as? SearchView

        cancelTextView = view.findViewById<View>(R.id.cancel_text_view) as? TextView
        cancelTextView?.text = LanguagesHelper.operationCancel
        // Must follow the assignments of searchView and cancelTextView, since listeners go through
        // the nullable fields and are skipped for any still null.
        initSearchView()

        listView = view.findViewById<View>(R.id.list_view) as? ListView
        // Runs after listView is found so the adapter and click listener can attach to it.
        initListView()

        return view
    }

    private fun initSearchView() {
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // A null query is treated as empty, which matches every option with text.
                fuzzySearchOption(newText ?: "")
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView?.clearFocus()
                fuzzySearchOption(query ?: "")
                return true
            }

        })
        // Cancel only drops the search view's focus; the query and the filtered list stay as they
        // are.
        cancelTextView?.setOnClickListener {
            searchView?.clearFocus()
        }
    }
    private fun initListView(){
        // This unfiltered list matches what fuzzySearchOption produces for an empty keyword.
        val optionModelList: MutableList<OptionModel> =
            ArrayList()
        for (optionJsonItem in optionList) {
            val text = optionJsonItem.parseString("text")
            if (text.isNotEmpty()) {
                optionModelList.add(
                    OptionModel(
                        text,
                        optionJsonItem
                    )
                )
            }
        }
        optionAdapter = OptionAdapter(context, R.layout.field_edit_select_option_item, optionModelList)
        listView?.adapter = optionAdapter
        // position indexes the adapter's current list, so after filtering, position 0 is the first
        // match, not the first entry of optionList.
        listView?.setOnItemClickListener { _, _, position, _ ->
            optionAdapter?.getItem(position)?.let {optionModel ->
                didSelectedItemHandle?.invoke(optionModel.optJson)
            }
        }
    }

    /**
     * Case-sensitive substring match on "text"; an empty keyword matches every option with non-empty text.
     */
    private fun fuzzySearchOption(keyword: String) {
        val optionModelList: MutableList<OptionModel> =
            ArrayList()
        for (optionJsonItem in optionList) {
            val text = optionJsonItem.parseString("text")
            // Example: keyword "ab" keeps "Cab" and "abc" but drops "AB".
            if (text.isNotEmpty() && text.contains(keyword)) {
                optionModelList.add(
                    OptionModel(
                        text,
                        optionJsonItem
                    )
                )
            }
        }
        // When the adapter does not exist yet, this result is discarded.
        optionAdapter?.updateModelList(optionModelList)
    }

    /**
     * 公开 setter
     * */
    fun setOptionList(optionList: List<JSONObject>) {
        this.optionList = optionList
    }

    fun bindDidSelectedItem(handle: (itemValue: JSONObject )->Unit) {
        this.didSelectedItemHandle = handle
    }

    /**
     * 从JSON提取的选项模型
     * */
    private data class OptionModel(val text: String, val optJson: JSONObject)

    /**
     * 可更新数据源的数据适配器
     * */
    private class OptionAdapter(
        context: Context, private val resource: Int,
        objects: List<OptionModel>
    ) :
        ArrayAdapter<OptionModel>(context, resource, objects) {

        /**
         * Kept apart from ArrayAdapter's own storage; getCount and getItem read only this list, so
         * updateModelList can replace it wholesale.
         */
        private var modelList = objects

        override fun getCount(): Int {
            return modelList.size
        }

        override fun getItem(position: Int): OptionModel {
            return modelList[position]
        }

        override fun getView(
            position: Int, convertView: View?,
            parent: ViewGroup
        ): View {
            val holder: ViewHolder
            val view: View

            // A recycled row whose tag is not a ViewHolder is inflated anew rather than cast.
            if (convertView == null || convertView.tag !is ViewHolder) {
                view = LayoutInflater.from(context).inflate(resource, parent, false)
                // The holder caches the text view so recycled rows skip findViewById.
                holder = ViewHolder(view.findViewById<View>(R.id.option_text_view) as? TextView)

                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }

            val model = getItem(position)
            holder.textView?.text = model.text

            return view
        }

        fun updateModelList(modelList: List<OptionModel>) {
            this.modelList = modelList
            // Makes the list view re-read getCount and getItem, which now see the new list.
            notifyDataSetChanged()
        }

        private data class ViewHolder(val textView: TextView?)

    }

}
