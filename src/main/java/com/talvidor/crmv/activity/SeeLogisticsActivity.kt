/*
 * Shows logistics entries fetched from the server for search parameters passed in through the
 * launching intent. onCreate binds the views and parses the intent's JSON text into a map. It then
 * sets up the title bar and registers the pull-to-refresh listener before triggering an automatic
 * refresh, which starts the first request. Each refresh posts the stored map and rebuilds the list
 * from the response's "data" array, or shows an error message.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SeeLogisticsListAdapter
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.SeeLogisticsItemModel
import com.talvidor.crmv.views.CustomTitleView

class SeeLogisticsActivity : Activity() {

    companion object {
        /**
         * Intent extra key whose value is JSON object text; its fields become the POST body of
         * every refresh.
         */
        const val INTENT_EXTRA_ENTER_SEARCH_PARAMETERS = "ENTER_SEARCH_PARAMETERS"
    }

    private var titleView: CustomTitleView? = null

    private var listRefreshLayout: SmartRefreshLayout? = null

    private var listView: ListView? = null

    /**
     * Set once in initEnterData and reused unchanged by each refresh; stays empty if the activity
     * has no intent.
     */
    private var enterSearchParameters: Map<String, Any> = emptyMap()

    private val titleViewBackHandle: () -> Unit = { onBackPressed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_logistics)
        initInjectViews()
        initEnterData()
        initTitleView()
        initListView()
        // Must come after initListView so the refresh listener exists; this call is what fires the
        // first loadLogisticsData.
        listRefreshLayout?.autoRefresh()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initEnterData() {
        val intent = intent ?: return
        val text = intent.getStringExtra(INTENT_EXTRA_ENTER_SEARCH_PARAMETERS) ?: ""
        enterSearchParameters = text.toJSONObject().toMap()
    }

    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiFieldLogisticsInfo)
        titleView?.bindBack(titleViewBackHandle)
    }

    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener { loadLogisticsData() }
    }

    private fun refreshListView(modelList: List<SeeLogisticsItemModel>) {
        // A new adapter replaces the old one on each load, so the list shows only the latest
        // response.
        listView?.adapter = SeeLogisticsListAdapter(this, modelList)
    }

    private fun loadLogisticsData() {
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.callKuaiDi100Url, enterSearchParameters) { success, data ->
            listRefreshLayout?.finishRefresh()
            if (!success) {
                val errorMessage = data.parseString("msg")
                // Falls back to the generic failure text when the response carries no "msg".
                Global.showMessage(if (errorMessage.isEmpty()) LanguagesHelper.errorRequestDataFailure else errorMessage)
                return@requestOfBgThreadPost
            }
            val logisticsModelList = data.parseJSONArray("data").toJSONList()
                    .mapIndexed { index, jsonObject -> SeeLogisticsItemModel(jsonObject, index == 0) }
            refreshListView(logisticsModelList)
        }

    }

}
