/*
 * Main home screen that hosts five tab pages and can also open a single task or record straight
 * from launch extras. A ViewPager holds five fragments, and five radio buttons are kept in step
 * with it in both directions by shared index positions 0 to 4. onCreate runs in a fixed order:
 * handler, consent-gated app initialisers, view lookup, launch-extra handling, pager, tabs,
 * battery receiver, upgrade check, then the gesture unlock screen. A TYPE extra of "audit" or
 * "check" loads data asynchronously behind a wait dialog and then starts a form or audit screen.
 * Results return through onActivityResult, where only the gesture unlock result can trigger
 * logout.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.example.lc_print_sdk.PrintUtil
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.WbwyApp
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.fragment.GGMessageFragment
import com.talvidor.crmv.fragment.MineFragment
import com.talvidor.crmv.fragment.WorkFragment
import com.talvidor.crmv.fragment.WorkbenchFragment
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.StoreHelper
import com.talvidor.crmv.helper.UpgradeAppHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.receivers.BatteryReceiver
import com.talvidor.crmv.widget.WaitDialog
import org.json.JSONObject

/**
 * Implements the printer binder listener, but both of its callbacks only write their argument to
 * standard output.
 */
class MainActivity : FragmentActivity(), PrintUtil.PrinterBinderListener {

    /**
     * All view and fragment fields are nullable and are filled in onCreate by initInjectViews and
     * initViewPage, so every later use goes through safe calls.
     */
    private var viewPager: ViewPager? = null

    private var mainRadioBtn: RadioButton? = null
    private var messageRadioBtn: RadioButton? = null
    private var workRadioBtn: RadioButton? = null
    private var supportRadioBtn: RadioButton? = null
    private var mineRadioBtn: RadioButton? = null

    private var messageUnreadTextView: TextView? = null

    /**
     * The fragment references are kept so that page changes can call refreshData and
     * refreshListView on them. supportFragment is a second WorkFragment whose isWork flag is set
     * to false.
     */
    private var workbenchFragment: WorkbenchFragment? = null
    private var ggMessageFragment: GGMessageFragment? = null
    private var workFragment: WorkFragment? = null
    private var supportFragment: WorkFragment? = null
    private var mineFragment: MineFragment? = null
    private var batteryReceiver: BatteryReceiver? = null

    // 记录最后一次按退出键的时间
    private var backKeyDownTime: Long = 0

    /**
     * Overlay layout that is hidden once a permission result with request code 10011 arrives.
     */
    private var tanchuang: RelativeLayout? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 10011 hides the overlay, whatever the grant results are.
        if (requestCode == 10011) {
            tanchuang?.visibility = View.GONE
        }
    }

    /**
     * Holds the TYPE launch extra, or an empty string when it is absent. While it is non-empty,
     * back press finishes the activity instead of using the double-press rule.
     */
    var jumptype: String = ""

    /** The handler the legacy fragments send their messages to (ServiceFragment). */
    @JvmField
    var mainActivityHandler: com.talvidor.crmv.handler.MainActivityHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The handler is created before the views and fragments are set up.
        mainActivityHandler = com.talvidor.crmv.handler.MainActivityHandler(this)
        // The two app initialisers run only when the stored privacy-policy consent is true.
        // Otherwise they are skipped for this launch.
        if (SharedPreferencesHelper.getAgreePrivacyPolicy(this)) {
            WbwyApp.getInstance().initbaiDu()
            WbwyApp.getInstance().initJPush()
        }
        Log.d("dsfg", "hahaha")
        // Views must be looked up first, because initViewPage and initRadioButtons use them.
        // initEnterData only starts asynchronous requests, so the pager is built while those
        // requests are still running.
        initInjectViews()
        initEnterData()
        initViewPage()
        initRadioButtons()
        initBatteryReceiver()

        UpgradeAppHelper.testVersionNumber(this)

        // Runs last. Its result comes back in onActivityResult under REQUEST_CODE_GESTURE_UNLOCK.
        gestureUnlockService()
    }

    private fun initInjectViews() {
        tanchuang = this.findViewById<RelativeLayout>(R.id.tanchuang)
        // The as? casts turn a missing or wrongly typed view into null instead of throwing.
        viewPager = this.findViewById<View>(R.id.main_view_page) as? ViewPager
        mainRadioBtn = this.findViewById<View>(R.id.main_radio_button) as? RadioButton
        messageRadioBtn = this.findViewById<View>(R.id.message_radio_button) as? RadioButton
        messageUnreadTextView = this.findViewById<View>(R.id.message_unread_num_text_view) as? TextView
        workRadioBtn = this.findViewById<View>(R.id.work_radio_button) as? RadioButton
        supportRadioBtn = this.findViewById<View>(R.id.support_radio_button) as? RadioButton
        mineRadioBtn = this.findViewById<View>(R.id.mine_radio_button) as? RadioButton
    }

    private fun initEnterData() {
        // For "audit", OBJECT_ID is wrapped as {"id": "<OBJECT_ID>"}. For example, OBJECT_ID "T42"
        // becomes {"id": "T42"}, which showMyTaskWFOfLoadSourceData reads back as the task id. Any
        // other TYPE value falls through and changes nothing.
        jumptype = (intent.getStringExtra("TYPE") ?: "")
        if (jumptype == "audit") {
            val mainData = "{\"id\": \"${intent.getStringExtra("OBJECT_ID")}\"}".toJSONObject()
            showMyTaskWFOfLoadSourceData(mainData)
            return
        }
        if (jumptype == "check") {
            val MODULE_ID = intent.getStringExtra("MODULE_ID")
            val VIEW_ID = intent.getStringExtra("VIEW_ID")
            val RECORD_ID = intent.getStringExtra("RECORD_ID")
            val VIEWLIST_ID = intent.getStringExtra("VIEWLIST_ID")
            // MODULE_ID and RECORD_ID are required, because !! throws if either extra is absent.
            // VIEW_ID and VIEWLIST_ID may be null and are passed on as they are.
            loadFormValues(MODULE_ID!!, RECORD_ID!!) { data ->
                val intent = Intent(this, ShowRecordActivity::class.java)
                intent.putExtra("MODULE_ID", MODULE_ID)
                intent.putExtra("VIEW_ID", VIEW_ID)
                intent.putExtra("LIST_VIEW_ID", VIEWLIST_ID)
                intent.putExtra("RECORD_DATA", data.toString())
                startActivityForResult(intent, 1001)
            }
        }
    }

    /**
     * Shows a wait dialog and dismisses it in the callback whether or not the load succeeded.
     * response runs only on success, so a failure ends silently.
     */
    private fun loadFormValues(moduleId: String, id: String, response: ((JSONObject) -> Unit)) {
        val dialog = WaitDialog.showProgressDialog(this, "")
        StoreHelper.loadDataById(moduleId, id) { success, data ->
            dialog.dismiss()
            if (success) {
                response(data)
            }
        }
    }

    /**
     * An empty id returns before any request is sent. isNotify adds searchTaskType=true, but the
     * only caller here uses the default false. A response counts as usable only when it is
     * successful and has both moduleId and viewData; any other response shows the "task may have
     * been audited" hint.
     */
    private fun showMyTaskWFOfLoadSourceData(recordData: JSONObject, isNotify: Boolean = false) {
        val taskId = recordData.parseString("id")
        if (taskId.isEmpty()) return

        val url = UrlHelper.myTaskWFGetModuleIdAndDataUrl
        val params = mutableMapOf<String, Any>()
        params["taskId"] = taskId
        params["isMobile"] = true
        if (isNotify) {
            params["searchTaskType"] = true
        }
        val dialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfBgThreadPost(url, params) { success, data ->
            dialog.dismiss()
            if (success && data.has("moduleId") && data.has("viewData")) {
                showMyTaskWFOfEnterForm(taskId, data)
            } else {
                Global.showMessage(LanguagesHelper.hintTaskMayHaveBeenAudited)
            }
        }
    }

    /**
     * Resolves the module for the task and then chooses between the audit screen and the plain
     * form screen. Both receive the same task id, type and permission extras.
     */
    private fun showMyTaskWFOfEnterForm(taskId: String, sourceData: JSONObject) {
        val moduleId = sourceData.parseString("moduleId")
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
            return
        }
        val dialog = WaitDialog.showProgressDialog(this, "")
        ModuleHelper.getModule(this, moduleId) { module ->
            dialog.dismiss()
            if (module == null) {
                Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                return@getModule
            }
            var taskType = sourceData.parseInt("taskType")
            // A taskType of 0 is treated as 2, which sends the task to the audit screen.
            if (taskType == 0) taskType = 2
            val allowModifyForm = sourceData.parseBoolean("processNodeSet.isAllowModifyForm")
            // Banning is allowed only when delegateTaskType is empty.
            val allowBan = sourceData.parseString("delegateTaskType").isEmpty()
            val formValues = sourceData.parseJSONObject("viewData")
            var viewId = sourceData.parseString("viewId")
            // With no viewId in the response, the fallback view id is the converted module id
            // followed by "mview".
            if (viewId.isEmpty()) {
                viewId = ModuleHelper.getSmallHumpModuleId(moduleId) + "mview"
            }
            // The audit screen is used when taskType is 2 or inquiryState equals either of the two
            // inquiry literals. For example, taskType 3 with an empty inquiryState goes to
            // FormActivity. IS_QUESTION is true only for the first literal.
            if (taskType == 2 || (sourceData.parseString("inquiryState") == "询问中" || sourceData.parseString("inquiryState") == "询问完成"))  {
                val intent = Intent(this, AuditTaskActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("IS_QUESTION", sourceData.parseString("inquiryState") == "询问中")
                intent.putExtra("QUESTION_STRING", sourceData.parseString("inquiryComment"))
                intent.putExtra("FORM_VALUES", formValues.toString())
                intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", allowModifyForm)
                intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                startActivityForResult(intent, 1001)
            } else {
                val intent = Intent(this, FormActivity::class.java)
                intent.putExtra("MODULE_ID", moduleId)
                intent.putExtra("VIEW_ID", viewId)
                intent.putExtra("FORM_VALUES", formValues.toString())
                intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", allowModifyForm)
                intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                startActivityForResult(intent, 1001)
            }
        }
    }


    /**
     * The order of the fragments list defines the page indices 0 to 4. These indices must match
     * both the listener in initRadioButtons and checkRadioButton.
     */
    private fun initViewPage() {
        workbenchFragment = WorkbenchFragment()
        ggMessageFragment = GGMessageFragment()
        workFragment = WorkFragment()
        supportFragment = WorkFragment()
        supportFragment!!.isWork = false
        mineFragment = MineFragment()
        val fragments = listOf<Fragment>(workbenchFragment!!, ggMessageFragment!!, workFragment!!, supportFragment!!, mineFragment!!)
        val mAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getCount(): Int = fragments.size
        }
        viewPager?.adapter = mAdapter
        // A limit of 5 with five pages keeps every fragment alive, so swiping never destroys a
        // page.
        viewPager?.offscreenPageLimit = 5
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Selecting a page re-syncs the tab buttons. Returning to page 0 also reloads the
            // workbench each time.
            override fun onPageSelected(position: Int) {
                checkRadioButton(position)
                if (position == 0) {
                    workbenchFragment?.refreshData()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    private fun initRadioButtons() {
        // 设置文字
        mainRadioBtn?.setText(LanguagesHelper.uiTabBarMainTitle)
        messageRadioBtn?.setText(LanguagesHelper.uiTabBarMessageTitle)
        workRadioBtn?.setText(LanguagesHelper.uiTabBarWorkTitle)
        supportRadioBtn?.setText(LanguagesHelper.uiTabBarSupportTitle)
        mineRadioBtn?.setText(LanguagesHelper.uiTabBarMineTitle)

        // A check moves the pager, and onPageSelected then calls checkRadioButton. That call sets
        // the same button to true, which does not change it and so fires nothing, and unchecks the
        // others, which the isChecked guard ignores. This keeps the two from calling each other in
        // a loop.
        val listener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    // An unrecognised button leaves index 0, so the pager goes to the first page.
                    var index = 0
                    if (buttonView == mainRadioBtn) {
                        index = 0
                    } else if (buttonView == messageRadioBtn) {
                        index = 1
                    } else if (buttonView == workRadioBtn) {
                        index = 2
                    } else if (buttonView == supportRadioBtn) {
                        index = 3
                    } else if (buttonView == mineRadioBtn) {
                        index = 4
                    }
                    viewPager?.currentItem = index
                }
            }
        }
        mainRadioBtn?.setOnCheckedChangeListener(listener)
        messageRadioBtn?.setOnCheckedChangeListener(listener)
        workRadioBtn?.setOnCheckedChangeListener(listener)
        supportRadioBtn?.setOnCheckedChangeListener(listener)
        mineRadioBtn?.setOnCheckedChangeListener(listener)
    }

    private fun initBatteryReceiver() {
        // The battery-changed broadcast is sticky. The receiver registered here is removed in
        // onDestroy.
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = BatteryReceiver()
        registerReceiver(batteryReceiver, filter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every non-OK result is ignored, including those for request code 1001.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Logout happens only when the gesture screen returns the IS_LOGOUT extra set to true.
        if (requestCode == REQUEST_CODE_GESTURE_UNLOCK && data != null) {
            if (data.getBooleanExtra(INTENT_EXTRA_BACK_PASS_IS_LOGOUT, false)) {
                // 退出登录
                LoginHelper.logout(this)
            }
        }
    }

    /**
     * Example: a first press at t=10000 shows the toast and stores the time. A second press at
     * t=11500 is 1500 ms later, within 2000, so the task moves to the background without
     * finishing. A press at t=14000 is 2500 ms later and shows the toast again. The initial value
     * of 0 means the very first press always shows the toast.
     */
    override fun onBackPressed() {
        if (jumptype.isNotEmpty()) {
            finish()
            return
        }
        if ((backKeyDownTime != 0L) && (System.currentTimeMillis() - backKeyDownTime <= 2000)) {
            // The timestamp is refreshed here too, so a further press within 2000 ms also goes to
            // the background.
            backKeyDownTime = System.currentTimeMillis()
            moveTaskToBack(true)
        } else {
            Toast.makeText(this, LanguagesHelper.hintClickCloseAgain, Toast.LENGTH_SHORT).show()
            backKeyDownTime = System.currentTimeMillis()
        }
        return
    }

    override fun onDestroy() {
        super.onDestroy()
        // batteryReceiver is non-null only once initBatteryReceiver has registered it.
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver)
        }
    }

    /**
     * A value of 0 hides the badge. Any other value, including a negative one, is shown as text.
     */
    fun setUnreadNumber(number: Int) {
        if (number == 0) {
            messageUnreadTextView?.visibility = View.GONE
        } else {
            messageUnreadTextView?.visibility = View.VISIBLE
            messageUnreadTextView?.text = "${number}"
        }
    }

    fun updateWorkData() {
    }

    // === private tool method
    private fun checkRadioButton(position: Int) {
        // For positions 0 to 4, exactly one button ends up checked. A position outside that range
        // unchecks all of them.
        mainRadioBtn?.isChecked = position == 0
        messageRadioBtn?.isChecked = position == 1
        workRadioBtn?.isChecked = position == 2
        // For offline accounts, opening page 2 reloads the work list.
        if (position == 2 && LoginHelper.getAccountModel().isOffline) {
            workFragment?.refreshListView()
        }
        supportRadioBtn?.isChecked = position == 3
        mineRadioBtn?.isChecked = position == 4
    }

    private fun gestureUnlockService() {
        // Opens the gesture screen only when gesture login is enabled and a gesture password is
        // stored.
        if (LoginHelper.getAccountModel().isGesture && LoginHelper.getAccountModel().gesturePaw.length != 0) {
            startActivityForResult(Intent(this, GesturePasswordActivity::class.java), REQUEST_CODE_GESTURE_UNLOCK)
        }
    }

    override fun onPrintCallback(code: Int) {
        print(code)
    }

    override fun onVersion(version: String?) {
        print(version)
    }

    companion object {
        /**
         * Result extra key read from the gesture screen's returned intent.
         */
        const val INTENT_EXTRA_BACK_PASS_IS_LOGOUT = "IS_LOGOUT"

        /**
         * Differs from the other request codes used here, 1001 and 10011, so onActivityResult can
         * tell the gesture result apart.
         */
        const val REQUEST_CODE_GESTURE_UNLOCK = 601
    }
}
