/*
 * Shows one workflow process's approvals. initEnterData must run first, because every later step
 * returns early when the intent's JSON is missing. The header view loads a chart page whose URL is
 * built from the process ids, the auth token and the language. Two POST requests then fetch the
 * current approvals and the history approvals. Each callback stores its list and increments the
 * shared loadNumber, and the adapter is built only when both have returned, so neither arrival
 * order nor a partial result ever reaches the list.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.ShowAuditProcessListAdapter
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toStringList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.ShowAuditProcessItemModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.ShowAuditProcessHeaderView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

class ShowAuditProcessActivity : Activity() {

    companion object {

        const val INTENT_EXTRA_PROCESS_DATA = "PROCESS_DATA"

    }

    private var titleView: CustomTitleView? = null
    private var listView: ListView? = null

    private var processData: JSONObject? = null
    private var approvalList: List<ShowAuditProcessItemModel> = listOf()
    private var approvalHistoryList: List<ShowAuditProcessItemModel> = listOf()
    /**
     * Counts finished requests. If processData is null, no request starts, the count stays 0 and
     * the list never gets an adapter.
     */
    private var loadNumber = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_audit_process)
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        loadApprovalData()
        loadApprovalHistoryData()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initEnterData() {
        if (intent == null) {
            return
        }
        // A missing extra becomes an empty string before parsing rather than a null.
        val processString = intent.getStringExtra(INTENT_EXTRA_PROCESS_DATA).orEmpty()
        processData = processString.toJSONObject()
    }

    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiMyTaskWFApprovalProcess)
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initListView() {
        if (processData == null) return

        val processId = processData?.parseString("processDefinitionId").orEmpty()
        val instanceId = processData?.parseString("processInstanceId").orEmpty()
        val processUrl = UrlHelper.myTaskWFAuditProcessChartShow + "?processDefinitionId=" + processId +
                "&processInstanceId=" + instanceId + "&authToken=" + LoginHelper.accountModel.authToken +
                "&lang=" + LanguagesHelper.languageName
        val headerView = ShowAuditProcessHeaderView(this)
        headerView.loadUrl(processUrl)

        // The header is added before any adapter is set, and isSelectable false means taps on the
        // chart are not treated as row clicks.
        listView?.addHeaderView(headerView, null, false)
    }

    private fun loadApprovalData() {
        if (processData == null) return

        val url = UrlHelper.myTaskWFAuditHistoryData
        val params = mutableMapOf<String, String?>()
        params["processInstanceIds"] = processData?.parseString("processInstanceId")

        // Each request shows its own wait dialog, which only its own callback dismisses.
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { _, data ->
            waitDialog.dismiss()
            val array = data.parseJSONArray("data").toJSONList()
            approvalList = array.map { ShowAuditProcessItemModel(it) }
            loadNumber++
            if (loadNumber == 2) refreshListView()
        }
    }

    private fun loadApprovalHistoryData() {
        if (processData == null) return

        // A missing hisProcInstIds array yields an empty id list instead of null.
        val ids = processData?.parseJSONArray("hisProcInstIds")?.toStringList() ?: listOf()
        val url = UrlHelper.myTaskWFAuditHistoryData
        val params = mutableListOf<Pair<String, String>>()
        // With no history ids, the request still sends processInstanceIds=0 instead of leaving the
        // key out.
        if (ids.isEmpty()) {
            params.add("processInstanceIds" to "0")
        } else {
            // Each id gets its own pair under the same key, so ids [a, b] send processInstanceIds
            // twice, which is why the repeat-parameters request is used.
            ids.forEach { params.add("processInstanceIds" to it) }
        }
        val waitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPostAndRepeatParameters(url, params) { _, data ->
            waitDialog.dismiss()
            val array = data.parseJSONArray("data").toJSONList()
            approvalHistoryList = array.map { ShowAuditProcessItemModel(it) }
            loadNumber++
            if (loadNumber == 2) refreshListView()
        }
    }

    /**
     * Two section title rows are placed before their lists, so 2 approvals and 3 history items
     * give 7 rows.
     */
    private fun refreshListView() {
        val dataList = mutableListOf<ShowAuditProcessItemModel>()
        dataList.add(ShowAuditProcessItemModel(LanguagesHelper.uiMyTaskWFApprovalList))
        dataList.addAll(approvalList)
        dataList.add(ShowAuditProcessItemModel(LanguagesHelper.uiMyTaskWFHistoryApproval))
        dataList.addAll(approvalHistoryList)
        listView?.adapter = ShowAuditProcessListAdapter(this, dataList)
    }

    /**
     * 标题点击返回事件回调方法
     */
    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }
}
