/*
 * Shows a pick-one list that runs in one of two modes, set by the SELECT_TYPE intent extra. Mode 2
 * loads languages from the check-login endpoint, and any other value loads the company list.
 * onCreate binds views, reads the extra, sets the title and registers the listeners, then triggers
 * an automatic refresh whose listener does the load. Tapping a row returns RESULT_OK with either
 * the row's data as a JSON string or its user id, then finishes.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.LoginCompanyListAdapter
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.viewModels.LoginCompanyListItemModel
import com.talvidor.crmv.views.CustomTitleView

class LoginCompanyListActivity: Activity() {

    companion object {
        const val INTENT_EXTRA_SELECT_TYPE = "SELECT_TYPE"
    }

    private var titleView: CustomTitleView? = null

    private val titleViewBackHandle: (() -> Unit) = {
        onBackPressed()
    }

    private var listRefreshLayout: SmartRefreshLayout? = null

    private var listAdapter: LoginCompanyListAdapter? = null

    private var listView: ListView? = null

    /**
     * 1 is both the default and the extra's fallback, and only the value 2 switches to language
     * mode.
     */
    private var selectType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_company_list)

        initInjectViews()

        initEnterData()

        initTitleView()

        initListView()

        // This must run after initListView, because the refresh listener registered there is what
        // starts the load.
        listRefreshLayout?.autoRefresh()
    }

    private fun initInjectViews() {
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listRefreshLayout = findViewById<View>(R.id.list_refresh_layout) as? SmartRefreshLayout
        listView = findViewById<View>(R.id.list_view) as? ListView
    }

    private fun initEnterData() {
        // With no intent the default mode stays in force.
        if(intent == null) {
            return
        }
        selectType = intent.getIntExtra(INTENT_EXTRA_SELECT_TYPE, 1)
    }

    private fun initTitleView() {
        titleView?.setTitle(if(selectType == 2) "语种(Language)" else "企业列表")
        titleView?.bindBack(titleViewBackHandle)
    }

    /**
     * 初始化ListView
     */
    private fun initListView() {
        listRefreshLayout?.setOnRefreshListener {
            if(selectType == 2) {
                loadLanguageData()
            } else {
                loadCompanyListData()
            }
        }

        listView?.setOnItemClickListener { _, _, i, _ ->
            val item = listAdapter?.getItem(i) ?: return@setOnItemClickListener
            val intent = Intent()
            if(selectType == 2) {
                intent.putExtra("LANGUAGE_DATA", item.data.toString())
            } else {
                // The caller must read this exact key, spelling included, to get the chosen
                // company's user id.
                intent.putExtra("COMPANY_USET_ID", item.userId)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    @Suppress("SuspiciousIndentation")
    private fun loadCompanyListData() {

        // The finishRefresh call below stops the spinner before any branch, so a failed load does
        // not leave it spinning.
        HttpRequestHelper.requestOfPost(UrlHelper.companyListUrl, null){ isSuccess, rsp ->

            listRefreshLayout?.finishRefresh()

            // On failure a fixed message is shown and the server's own message is not used.
            if (!isSuccess || false.equals(rsp.parseBoolean("success"))) {
                return@requestOfPost Global.showMessage("企业列表加载失败")
            }

            val array = rsp.parseJSONArray("data")
            val companies = array.toJSONList().map {
                LoginCompanyListItemModel(it)
            }
            refreshListView(companies)
        }
    }

    @Suppress("SuspiciousIndentation")
    private fun loadLanguageData() {
        // The isSuccess flag is ignored here, so only the presence of the "languages" key decides
        // whether the load failed.
        HttpRequestHelper.requestOfPost(UrlHelper.checkLoginUrl, null){ _, rsp ->

            listRefreshLayout?.finishRefresh()

            if (!rsp.has("languages")) {
                Global.showMessage("语言加载失败")
                return@requestOfPost
            }

            val array = rsp.parseJSONArray("languages")
            // The true argument builds each row in language form rather than company form.
            val languages = array.toJSONList().map { LoginCompanyListItemModel(it, true) }
            refreshListView(languages)
        }
    }

    /**
     * 刷新列表
     */
    private fun refreshListView(modelList: List<LoginCompanyListItemModel>) {
        // Each refresh builds a new adapter, so the list is replaced whole and old rows are
        // dropped.
        listAdapter = LoginCompanyListAdapter(this, modelList)
        listView?.adapter = listAdapter
    }
}
