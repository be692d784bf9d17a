package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * Business information lookup (工商信息查询). Enterprises matching the keyword come from
 * QUERY_LIST_URL (qiXinBao/searchList when not given); the picked one's details, from
 * QUERY_DETAIL_URL (qiXinBao/getDetailById), go back as BUSINESS_INFO. IS_AUTO_REFRESH searches
 * QUERY_KEYWORD at once.
 */
class BusinessInfoQueryActivity : Activity() {

    private var enterpriseList = listOf<JSONObject>()
    private var listAdapter: ArrayAdapter<String>? = null
    private var searchEditText: EditText? = null
    private val ver by lazy { intent.getStringExtra("VER") ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_info_query)
        findViewById<CustomTitleView>(R.id.title_view).apply {
            setTitle("工商信息查询")
            bindBack { finish() }
        }
        searchEditText = findViewById<EditText>(R.id.search_edit_text).apply {
            setText(intent.getStringExtra("QUERY_KEYWORD") ?: "")
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) search()
                actionId == EditorInfo.IME_ACTION_SEARCH
            }
        }
        listAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, mutableListOf())
        findViewById<ListView>(R.id.list_view).apply {
            adapter = listAdapter
            setOnItemClickListener { _, _, position, _ -> loadDetail(enterpriseList[position]) }
        }
        if (intent.getBooleanExtra("IS_AUTO_REFRESH", false)) search()
    }

    private fun urlOf(extra: String, default: String) = intent.getStringExtra(extra)?.takeIf { it.isNotEmpty() }?.let { UrlHelper.getNormalUrl(it) } ?: default

    private fun search() {
        val keyword = searchEditText?.text?.toString()?.trim() ?: ""
        if (keyword.isEmpty()) return
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfPost(urlOf("QUERY_LIST_URL", UrlHelper.qiXinBaoEnterpriseListUrl), mapOf("keyword" to keyword, "ver" to ver)) { success, result ->
            dialog.dismiss()
            if (!success || !result.parseBoolean("success")) {
                return@requestOfPost Global.showMessage(result.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
            }
            enterpriseList = result.parseJSONArray("data").toJSONList()
            listAdapter?.clear()
            listAdapter?.addAll(enterpriseList.map { it.parseString("name") })
        }
    }

    private fun loadDetail(enterprise: JSONObject) {
        val dialog = WaitDialog.showProgressDialog(this, "")
        val parameters = mapOf("id" to enterprise.parseString("id"), "name" to enterprise.parseString("name"), "ver" to ver)
        HttpRequestHelper.requestOfPost(urlOf("QUERY_DETAIL_URL", UrlHelper.qiXinBaoEnterpriseDetailUrl), parameters) { success, result ->
            dialog.dismiss()
            if (!success || !result.parseBoolean("success")) {
                return@requestOfPost Global.showMessage(result.parseString("msg").ifEmpty { LanguagesHelper.errorRequestDataFailure })
            }
            setResult(Activity.RESULT_OK, Intent().putExtra("BUSINESS_INFO", result.parseJSONObject("data").toString()))
            finish()
        }
    }
}
