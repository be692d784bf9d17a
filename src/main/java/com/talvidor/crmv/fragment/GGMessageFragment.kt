package com.talvidor.crmv.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.activity.ListActivity2
import com.talvidor.crmv.activity.MainActivity
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toDateOfServiceFormat
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toStringOfDefaultPattern
import com.talvidor.crmv.helper.BadgerManager
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.NotifyHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.GGMessageListItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.GGMessageListItemView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The messages tab: the notifications (notify/list), one row per source module when the account
 * groups them (notifyGroup), else one row, each with its newest message and unread count, and a
 * bulletin row (bulletinReaders/list) when the menus hold bulletin_readers. A row opens its list in
 * ListActivity2; "全部已读" marks every unread notification read (notify/toRead). The unread count
 * (notify/getUnreadNum) goes to the tab, the stored badge number and the launcher badge.
 */
class GGMessageFragment : Fragment() {

    private var titleView: CustomTitleView? = null
    private var refreshLayout: SmartRefreshLayout? = null
    private var listView: ListView? = null
    private var notifyList: List<JSONObject> = listOf()
    private var groups: List<Pair<String, GGMessageListItemModel>> = listOf()
    private var bulletinList: List<JSONObject> = listOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gg_message, container, false)
        titleView = view.findViewById<View>(R.id.title_view) as? CustomTitleView
        refreshLayout = view.findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = view.findViewById<View>(R.id.list_view) as? ListView
        titleView?.hideBackLayout(true)
        titleView?.setTitle(LanguagesHelper.uiTabBarMessageTitle)
        titleView?.setRightTitle("全部已读")
        titleView?.bindRight { readAll() }
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener { loadData() }
        listView?.adapter = adapter
        listView?.setOnItemClickListener { _, _, position, _ -> openGroup(groups[position]) }
        return view
    }

    override fun onResume() {
        super.onResume()
        loadData()
    }

    private fun loadData() {
        val params = mapOf("page" to 1, "start" to 0, "limit" to -1, "sort" to "dateCreated", "dir" to "DESC",
                "moduleId" to "notify", "module_id" to "notify")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl("notify"), params) { success, data ->
            refreshLayout?.finishRefresh()
            if (!success || !data.parseBoolean("success")) return@requestOfBgThreadPost
            notifyList = data.parseJSONArray("data").toJSONList()
            refreshList()
        }
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.notifyUnreadNumUrl, null) { success, data ->
            if (success && data.parseBoolean("success")) setUnreadNum(data.parseInt("data"))
        }
        if (!ModuleHelper.existBulletinReaders) return
        val bulletinParams = mapOf("page" to 1, "start" to 0, "limit" to -1, "sort" to "dateCreated", "dir" to "DESC",
                "moduleId" to "bulletin_readers", "module_id" to "bulletin_readers")
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.getRecordUrl("bulletin_readers"), bulletinParams) { success, data ->
            if (!success || !data.parseBoolean("success")) return@requestOfBgThreadPost
            bulletinList = data.parseJSONArray("data").toJSONList()
            refreshList()
        }
    }

    private fun setUnreadNum(number: Int) {
        val context = activity ?: return
        (context as? MainActivity)?.setUnreadNumber(number)
        context.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit().putInt("BagerNum", number).commit()
        BadgerManager.setBadgeNum(context, number)
    }

    private fun refreshList() {
        val isGroup = LoginHelper.accountModel.notifyGroup
        groups = notifyList.groupBy { if (isGroup) it.parseString("module.moduleId") else "" }.map { (moduleId, list) ->
            val newest = list.maxByOrNull { it.parseString("dateCreated") } ?: list[0]
            val title = if (!isGroup) LanguagesHelper.uiTabBarMessageTitle
                    else newest.parseString("module.moduleName").ifEmpty { "系统消息" }
            val icon = if (moduleId.isEmpty()) ModuleHelper.getModuleIcon("notify") else ModuleHelper.getModuleIcon(moduleId)
            val time = newest.parseString("dateCreated").toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: ""
            Pair(moduleId, GGMessageListItemModel(icon, title, newest.parseString("subject").ifEmpty { newest.parseString("content") },
                    time, list.count { !it.parseBoolean("isRead") }))
        }
        if (bulletinList.isNotEmpty()) {
            val newest = bulletinList[0]
            val time = newest.parseString("dateCreated").toDateOfServiceFormat()?.toStringOfDefaultPattern() ?: ""
            groups = groups + Pair("bulletinReaders", GGMessageListItemModel(ModuleHelper.getModuleIcon("bulletin"), "公告",
                    newest.parseString("bulletin.subject"), time, bulletinList.count { !it.parseBoolean("isRead") }))
        }
        adapter.notifyDataSetChanged()
    }

    private fun openGroup(group: Pair<String, GGMessageListItemModel>) {
        val intent = Intent(activity, ListActivity2::class.java)
        if (group.first == "bulletinReaders") { // the bulletin row (notification rows are keyed by snake module ids)
            startActivity(intent.putExtra("MODULE_ID", "bulletin_readers").putExtra("VIEW_ID", "bulletinReadersMList").putExtra("ENTER_TITLE", "公告"))
            return
        }
        intent.putExtra("MODULE_ID", "notify")
        intent.putExtra("VIEW_ID", "notifyMList")
        intent.putExtra("ENTER_TITLE", group.second.title)
        if (LoginHelper.accountModel.notifyGroup) {
            val condition = JSONObject().put("searchFieldName", "module.moduleId").put("searchFieldOperation", "eq")
                    .put("searchFieldValue", group.first).put("dbType", "java.lang.String")
            intent.putExtra("ENTER_SEARCH_CONDITIONS", JSONArray().put(condition).toString())
        }
        startActivity(intent)
    }

    private fun readAll() {
        val ids = notifyList.filter { !it.parseBoolean("isRead") }.map { it.parseString("id") }
        if (ids.isEmpty()) return
        NotifyHelper.notifyToRead(ids) { success ->
            if (success) loadData() else Global.showMessage(LanguagesHelper.errorOperationFailure)
        }
    }

    private val adapter = object : BaseAdapter() {
        override fun getCount() = groups.size
        override fun getItem(position: Int) = groups[position].second
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as? GGMessageListItemView ?: GGMessageListItemView(parent.context)
            view.setModel(groups[position].second)
            return view
        }
    }
}
