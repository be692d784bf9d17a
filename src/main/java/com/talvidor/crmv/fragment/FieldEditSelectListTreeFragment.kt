package com.talvidor.crmv.fragment

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.FieldModel
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.TreeNodeModel
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * 树形下拉：从字段的 pcStore 地址加载树 [{id, text, leaf, children}]，未带子节点的节点展开时按 node=id 加载；
 * 点选节点返回 {id, text, <字段名末段>: text}
 */
class FieldEditSelectListTreeFragment : Fragment() {
    companion object {
        // 当前树的加载地址
        private var nodeUrl = ""

        internal fun loadNodes(node: String, level: Int, callback: (List<TreeNodeModel>) -> Unit) {
            HttpRequestHelper.requestOfBgThreadPostAndAryResponse(nodeUrl, mapOf("node" to node)) { _, array ->
                callback(array.toJSONList().map { TreeNodeModel(it, level) })
            }
        }
    }

    private var fieldModel: FieldModel? = null
    private var didSelectedItemHandle: ((JSONObject) -> Unit)? = null
    internal var listView: ListView? = null
    internal var listAdapter: TreeListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_field_edit_select_list_tree, container, false)
        listView = view.findViewById(R.id.list_view)
        listView?.setOnItemClickListener { _, _, position, _ ->
            val node = listAdapter?.getItem(position) ?: return@setOnItemClickListener
            val item = JSONObject().put("id", node.id).put("text", node.text)
            fieldModel?.let { item.put(it.name.split(".").last(), node.text) }
            didSelectedItemHandle?.invoke(item)
        }
        initData()
        return view
    }

    private fun initData() {
        nodeUrl = UrlHelper.getNormalUrl(fieldModel?.store.orEmpty().removePrefix("/"))
        loadNodes("root", 0, InitDataHelperCallback(this, WaitDialog.showProgressDialog(activity, "")))
    }

    fun setFieldModel(model: FieldModel?) {
        fieldModel = model
    }

    fun bindDidSelectedItem(handle: (JSONObject) -> Unit) {
        didSelectedItemHandle = handle
    }

    /**
     * 展开的节点的子节点跟在其后，按层级缩进；点箭头展开或收起
     */
    class TreeListAdapter(private val context: Context, private val roots: List<TreeNodeModel>) : BaseAdapter() {
        private var rows = visibleNodes(roots)
        private var openNodeHandle: ((TreeNodeModel, () -> Unit) -> Unit)? = null

        fun setOpenNodeHandle(handle: (TreeNodeModel, () -> Unit) -> Unit) {
            openNodeHandle = handle
        }

        private fun visibleNodes(nodes: List<TreeNodeModel>): List<TreeNodeModel> =
                nodes.flatMap { listOf(it) + if (it.isOpen) visibleNodes(it.children) else emptyList() }

        private fun refresh() {
            rows = visibleNodes(roots)
            notifyDataSetChanged()
        }

        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.field_edit_tree_item, parent, false)
            val node = rows[position]
            view.setPadding(node.level * 40, 0, 0, 0)
            view.findViewById<TextView>(R.id.text_view).text = node.text
            val arrow = view.findViewById<TextView>(R.id.arrow_text_view)
            arrow.text = if (node.isLeaf) "" else if (node.isOpen) "▼" else "▶"
            arrow.setOnClickListener {
                if (node.isOpen) {
                    node.isOpen = false
                    refresh()
                } else if (!node.isLeaf) {
                    openNodeHandle?.invoke(node) {
                        node.isOpen = true
                        refresh()
                    }
                }
            }
            return view
        }
    }
}
