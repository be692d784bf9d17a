/*
 * Shows app version information: a title bar with back navigation, a list with a header view and
 * one latest-version row, and a footer with a service agreement link and record text. onCreate
 * binds the views first and then sets up the title, the list and the footer, because each setup
 * step reads the fields that binding fills. Tapping the version row asks UpgradeAppHelper to check
 * the version, and the row's description comes from UpgradeAppHelper's stored version strings.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.talvidor.crmv.R
import com.talvidor.crmv.adapter.SystemSettingAdapter
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.crmv.helper.UpgradeAppHelper
import com.talvidor.crmv.viewModels.SystemSettingModel
import com.talvidor.crmv.views.CustomTitleView
import com.talvidor.crmv.views.VersionInfoHeaderView

class VersionInfoActivity : Activity() {

    private var titleView: CustomTitleView? = null
    private val titleViewBackHandle: () -> Unit = {
        onBackPressed()
    }
    private var listView: ListView? = null
    private var listAdapter: SystemSettingAdapter? = null

    private var serviceAgreementTextView: TextView? = null
    private var recordNumberTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_version_info)

        initInjectViews()

        initEnterData()

        initTitleView()

        initListView()

        initPrivacyPolicyView()
    }

    /*注入界面中所有控件*/
    private fun initInjectViews() {
        // The safe cast leaves the field null if the view is missing or of another type; later
        // code uses ?. so that setup is skipped without an error.
        titleView = findViewById<View>(R.id.title_view) as? CustomTitleView
        listView = findViewById<View>(R.id.list_view) as? ListView
        serviceAgreementTextView = findViewById<TextView>(R.id.service_agreement_text_view)
        recordNumberTextView = findViewById<TextView>(R.id.record_number_text_view)
    }

    /*初始化界面相关数据*/
    private fun initEnterData() {
    }

    /*初始化title控件*/
    private fun initTitleView() {
        titleView?.setTitle(LanguagesHelper.uiMineVersionInfo)
        titleView?.bindBack(titleViewBackHandle)
    }

    /*初始化列表控件*/
    private  fun initListView() {

        val headerView = VersionInfoHeaderView(this)
        listView?.addHeaderView(headerView)

        // The header takes position 0, so adapter items start at position 1; a tap at position 1
        // reads adapter item 0, the latest-version row.
        listView?.setOnItemClickListener { parent, view, position, idx ->
            if (position == 0) {
                return@setOnItemClickListener
            }
            val setting = listAdapter?.getItem(position - 1) ?: return@setOnItemClickListener
            when (setting.operationType) {
                SystemSettingModel.OperationType.TO_UPDATE -> UpgradeAppHelper.testVersionNumber(this)
                SystemSettingModel.OperationType.CONTACT_US -> contactUs()
                else -> {
                }
            }
        }

        refreshListView()
    }

    /*初始化底部描述视图*/
    private fun initPrivacyPolicyView() {
        serviceAgreementTextView?.text = LanguagesHelper.uiMineServiceAgreement
        recordNumberTextView?.text = "沪ICP备00000000号 Copyright 2003-2023 Example Corp. All Rights Reserved."

        serviceAgreementTextView?.setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("ENTER_URL", "https://www.vendor.example/privacy/privacy_policy.htm")
            startActivity(intent)
        }
    }

    /*更新列表数据*/
    private  fun refreshListView() {
        val settingModelList = getItemList()
        // The first call creates the adapter and attaches it, and later calls only replace its
        // model list, so the ListView keeps the same adapter.
        if (listAdapter == null) {
            listAdapter = SystemSettingAdapter(this, settingModelList)
            listView?.adapter = listAdapter
        } else {
            listAdapter!!.setModelList(settingModelList)
        }
    }

    /*获取数据列表 */
    private  fun getItemList(): List<SystemSettingModel> {
        val res = ArrayList<SystemSettingModel>()

        // Stays empty while no new version string is known; equal new and local strings give the
        // up-to-date hint, otherwise the row shows the new version prefixed with v.
        var toDes = ""
        if (UpgradeAppHelper.newVersionStr.length > 0) {
            if (UpgradeAppHelper.newVersionStr == UpgradeAppHelper.localVersionStr) {
                toDes = LanguagesHelper.hintItIsTheLatestVersion
            } else {
                toDes = "v" + UpgradeAppHelper.newVersionStr
            }
        }

        res += SystemSettingModel(LanguagesHelper.uiMineLatestVersion, //
                SystemSettingModel.SplitLineStyle.BOTTOM, SystemSettingModel.OperationType.TO_UPDATE, toDes)
        return res
    }

    /*联系我们 */
    private  fun contactUs() {
        // The call is started only when the permission check returns true; otherwise this method
        // starts nothing.
        if (PermissionHelper.checkCallPhonePermission(this, 0)) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:4000000000")
            startActivity(intent)
        }
    }
}
