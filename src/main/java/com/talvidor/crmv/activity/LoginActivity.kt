/*
 * Drives the login screen, where a two-page pager holds an email form and a company form (company
 * user id, account, password), and the visible page decides which fields are checked and sent. On
 * creation it wires both pages, restores the last saved login parameters and opens the matching
 * page. It also asks the server for the language list and the encryption type, and shows the
 * privacy prompt until it is accepted. A login either completes offline, when there is no network,
 * the stored user info is flagged offline and the typed values equal the stored ones, or goes
 * through LoginHelper.login and then opens the main screen or the change-password prompt. Results
 * from the company picker, language picker and server settings screen return through
 * onActivityResult, keyed by the request codes below.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.dataModels.LoginAccountModel
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.IndicatorView
import com.talvidor.crmv.widget.PopUpPromptDialog
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import java.util.Date
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

/**
 * 登陆界面
 */
class LoginActivity : Activity(), View.OnClickListener {
    /**
     * Intent extra keys and request codes shared with the picker and settings screens;
     * onActivityResult matches on the three request codes.
     */
    companion object {
        const val INTENT_EXTRA_BACK_PASS_LANGUAGE_DATA = "LANGUAGE_DATA"
        const val INTENT_EXTRA_BACK_PASS_COMPANY_USER_ID = "COMPANY_USET_ID"
        /**
         * Read in initEnterData; when true, the screen opens with a notice that the account was
         * logged in on another device.
         */
        const val INTENT_EXTRA_IS_OTHER_LOGIN = "IS_OTHER_LOGIN"

        //选择企业账号的 请求码
        const val REQUEST_CODE_SELECT_COMPANY = 1001

        //选择语言的 请求码
        const val REQUEST_CODE_SELECT_LANGUAGE = 1002

        //设置服务器的 请求码
        const val REQUEST_CODE_SETTING_SERVICE = 1003

        /** Binds the push alias and tags (the legacy trial login passes the tags as a JSON array). */
        @JvmStatic
        fun initJpush(alias: String, tags: org.json.JSONArray, context: android.content.Context) =
            LoginHelper.setJPushTags(context, alias, (0 until tags.length()).map { tags.optString(it) })
    }

    /**
     * Page 0 is the email form and page 1 the company form; login() reads currentItem to choose
     * which fields to validate and send.
     */
    private var viewPager: ViewPager? = null
    private var pageIndicator: IndicatorView? = null


    /**
     * The logo image on page 0; emailLogo2 is the one on page 1, and updateLogo always sets both
     * together.
     */
    private var emailLogo: ImageView? = null
    private var emailLogo2: ImageView? = null
    private var emailPawET: EditText? = null
    private var emailAccET: EditText? = null
    private var emailLanguageTV: TextView? = null

    /**
     * Company user id field, filled from the saved login parameters or from the company picker's
     * result.
     */
    private var coUIdET: EditText? = null
    private var coAccET: EditText? = null
    private var coPawET: EditText? = null
    private var emailShowPawIV: ImageView? = null

    private var coShowPawIV: ImageView? = null
    private var coLanguageTV: TextView? = null

    private var isOtherLogin = false

    /**
     * True while the email password is shown as plain text; showPassword flips it and sets the
     * input type and icon to match.
     */
    private var isEmailPawShow = false
    private var isCoPawShow = false

    /**
     * Time in ms of the last accepted login tap; login() drops any tap that comes within
     * SPACE_TIME of it.
     */
    var lastClickTime = 0L
    var SPACE_TIME: Long = 1000 //点击间隔

    /**
     * One timer runs the delayed cursor tasks of both password fields; onDestroy cancels it so no
     * task is still queued after the screen is gone.
     */
    private val focusTimer = Timer()

    /**
     * The order matters: the views and pager adapter must exist before initEnterData and
     * initLoginParam write text and set the current page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // FLAG_SECURE keeps the window content, including typed passwords, out of screenshots and
        // non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        initInjectViews()
        initEnterData()
        initLoginParam()
        loadLanguageData()
        loadEncryptionScheme()
        showPrivacyPolicy()
        updateLogo()
    }

    override fun onDestroy() {
        focusTimer.cancel()
        super.onDestroy()
    }

    /**
     * 更新Logo
     */
    private fun updateLogo() {
        // If the current server address contains the given host string, both pages get the first
        // logo; every other address gets the default head image. It is run again after the server
        // setting changes.
        if(UrlHelper.serviceAddress.contains("api.brand-host.example")){
            emailLogo?.setImageResource(R.mipmap.taylor)
            emailLogo2?.setImageResource(R.mipmap.taylor)
        }else{
            emailLogo?.setImageResource(R.mipmap.login_head)
            emailLogo2?.setImageResource(R.mipmap.login_head)
        }
    }

    /**
     * 初始化所有控件引用
     */
    private fun initInjectViews() {
        // Both page layouts reuse the same view ids (login_username, login_password,
        // login_loginbtn and others), so each lookup is done on its own inflated page rather than
        // through the activity's findViewById.
        viewPager = findViewById<View>(R.id.login_viewpager) as? ViewPager
        pageIndicator = findViewById<View>(R.id.login_indicatorview) as? IndicatorView
        val viewList = ArrayList<View>()

        // Page 0, the email form; it is inflated without a parent because the pager adapter adds
        // it to the container later.
        var tmpView = layoutInflater.inflate(R.layout.login_1, null)
        emailLogo = tmpView.findViewById<View>(R.id.login_head) as? ImageView
        emailAccET = tmpView.findViewById<View>(R.id.login_username) as? EditText
        emailPawET = tmpView.findViewById<View>(R.id.login_password) as? EditText
        emailShowPawIV = tmpView.findViewById<View>(R.id.show_password_image_view) as? ImageView
        emailLanguageTV = tmpView.findViewById<View>(R.id.language_text_view) as? TextView
        emailShowPawIV?.setOnClickListener(this)
        tmpView.findViewById<View>(R.id.login_loginbtn)?.setOnClickListener(this)
        tmpView.findViewById<View>(R.id.login_set_service_button)?.setOnClickListener(this)
        tmpView.findViewById<View>(R.id.test_tv)?.setOnClickListener(this)
        emailLanguageTV?.setOnClickListener(this)
        // The first focus change clears the password restored by initLoginParam, so a remembered
        // password has to be retyped once the field is touched. isInitEmailPaw is also cleared by
        // showPassword, so whichever comes first does the clearing.
        emailPawET?.setOnFocusChangeListener { v, hasFocus ->
            if (isInitEmailPaw) {
                emailPawET?.setText("")
            }
            isInitEmailPaw = false
            // The cursor move is delayed by 200 ms on the shared timer; the task posts back to the
            // view because the timer runs on its own thread.
            focusTimer.schedule(EmailPasswordFocusTask(v), 200)
        }
        emailAccET?.onFocusChangeListener = EmailAccountFocusListener
        viewList.add(tmpView)

        // Page 1, the company form; its account field uses the login_username id that page 0 uses
        // for the email.
        tmpView = layoutInflater.inflate(R.layout.login_2, null)
        emailLogo2 = tmpView.findViewById<View>(R.id.login_head2) as? ImageView
        coUIdET = tmpView.findViewById<View>(R.id.login_username) as? EditText
        coAccET = tmpView.findViewById<View>(R.id.login_account) as? EditText
        coPawET = tmpView.findViewById<View>(R.id.login_password) as? EditText
        coShowPawIV = tmpView.findViewById<View>(R.id.show_password_image_view) as? ImageView
        coLanguageTV = tmpView.findViewById<View>(R.id.language_text_view) as? TextView
        // The icon beside the company user id opens the company picker; the chosen id comes back
        // under REQUEST_CODE_SELECT_COMPANY.
        tmpView.findViewById<View>(R.id.company_list_image_view)?.setOnClickListener(this)
        coShowPawIV?.setOnClickListener(this)
        tmpView.findViewById<View>(R.id.login_loginbtn)?.setOnClickListener(this)
        tmpView.findViewById<View>(R.id.login_set_service_button)?.setOnClickListener(this)
        tmpView.findViewById<View>(R.id.test_tv)?.setOnClickListener(this)
        coLanguageTV?.setOnClickListener(this)
        coPawET?.setOnFocusChangeListener { v, hasFocus ->
            if (isInitCoPaw) {
                coPawET?.setText("")
            }
            isInitCoPaw = false
            focusTimer.schedule(CompanyPasswordFocusTask(v), 200)
        }
        coUIdET?.onFocusChangeListener = CompanyUserIdFocusListener
        coAccET?.onFocusChangeListener = CompanyAccountFocusListener
        viewList.add(tmpView)

        // The indicator is bound after the adapter is set, so it sees the two pages.
        viewPager?.adapter = LoginPagerAdapter(viewList)
        pageIndicator?.setViewPager(viewPager)
    }


    /**
     * 初始化进入的数据
     */
    private fun initEnterData() {
        if (intent == null) {
            return
        }
        isOtherLogin = intent.getBooleanExtra(INTENT_EXTRA_IS_OTHER_LOGIN, false)
        // The dialog only informs the user; the screen stays on the login form whatever the
        // confirm button does.
        if (isOtherLogin) {
            val alertDialog = AlertDialog(this).builder()
                    .setTitle("提醒")
                    .setMsg("该账号在其他设备登录，导致您退出登录！")
            alertDialog.setPositiveButton("确定", OtherLoginConfirmListener)
            alertDialog.show()
        }
    }

    /**
     * 填充登陆参数
     */
    private fun initLoginParam() {
        // Returns on null or an empty map. The presence of an "email" key picks the form: {email,
        // password} fills page 0, while {userId, account, password} fills page 1. A missing value
        // becomes an empty field.
        val loginParam = SharedPreferencesHelper.getLoginParam(applicationContext) ?: return
        if (loginParam.isEmpty()) {
            return
        }

        if (loginParam.containsKey("email")) {
            val email = loginParam["email"]?.toString() ?: ""
            val password = loginParam["password"]?.toString() ?: ""
            emailAccET?.setText(email)
            emailPawET?.setText(password)
            viewPager?.currentItem = 0
        } else {
            val userId = loginParam["userId"]?.toString() ?: ""
            val account = loginParam["account"]?.toString() ?: ""
            val password = loginParam["password"]?.toString() ?: ""
            coUIdET?.setText(userId)
            coAccET?.setText(account)
            coPawET?.setText(password)
            viewPager?.currentItem = 1
        }
    }

    /**
     * Any result other than RESULT_OK is ignored, so backing out of a picker changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CODE_SELECT_COMPANY -> {
                if (data != null) {
                    // A null id leaves the field as it was.
                    val userId = data.getStringExtra(INTENT_EXTRA_BACK_PASS_COMPANY_USER_ID)
                    userId?.apply {
                        coUIdET?.setText(this)
                    }
                }
            }
            REQUEST_CODE_SELECT_LANGUAGE -> {
                if (data != null) {
                    val languageStr = data.getStringExtra(INTENT_EXTRA_BACK_PASS_LANGUAGE_DATA)
                    if (languageStr != null) {
                        // The returned string is parsed as a JSON object with "name", the language
                        // code kept in LanguagesHelper and preferences, and "text", the label
                        // shown on both pages. If parsing gives null, nothing changes.
                        val languageJSON = languageStr.toJSONObject()
                        languageJSON?.apply {
                            val langName = parseString("name")
                            val langText = parseString("text")
                            emailLanguageTV?.text = langText
                            coLanguageTV?.text = langText
                            LanguagesHelper.languageName = langName
                            SharedPreferencesHelper.putLanguageName(this@LoginActivity, langName)
                        }
                    }
                }
            }
            // After the server setting changes, the language resets to "chs", and the language
            // list, encryption type and logo are fetched or chosen again, since all three depend
            // on the server address.
            REQUEST_CODE_SETTING_SERVICE -> {
                LanguagesHelper.languageName = "chs"
                SharedPreferencesHelper.putLanguageName(this@LoginActivity, "chs")
                loadLanguageData()
                loadEncryptionScheme()
                updateLogo()
            }
        }
    }

    /**
     * Since both pages share button ids, one branch serves the same button on either page, and
     * login() later decides which form to read.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.login_loginbtn -> {
                login()
            }

            R.id.company_list_image_view -> {
                startActivityForResult(Intent(this, LoginCompanyListActivity::class.java), REQUEST_CODE_SELECT_COMPANY)
            }
            // showPassword tells the two eye icons apart by comparing the clicked view with each
            // field reference.
            R.id.show_password_image_view -> {
                showPassword(v)
            }
            // The language picker reuses the company list screen with SELECT_TYPE 2, and its
            // answer comes back under REQUEST_CODE_SELECT_LANGUAGE.
            R.id.language_text_view -> {
                val tmpIntent = Intent(this, LoginCompanyListActivity::class.java)
                tmpIntent.putExtra("SELECT_TYPE", 2)
                startActivityForResult(tmpIntent, REQUEST_CODE_SELECT_LANGUAGE)
            }
            R.id.login_set_service_button -> {
                startActivityForResult(Intent(this, SettingServerActivity::class.java), REQUEST_CODE_SETTING_SERVICE)
            }
            R.id.test_tv -> {
                startActivity(Intent(this, DemoActivity::class.java))
            }
        }
    }

    private var backPressedFirstTime = 0L
    /**
     * A press more than 2000 ms after the recorded time records it and shows the hint, and a
     * second press within 2000 ms moves the task to the background without finishing the activity.
     * For example, presses at 10000 and 11500 ms move it back, and the time then resets to 0.
     */
    override fun onBackPressed() {
        if (Date().time - backPressedFirstTime > 2000) {
            backPressedFirstTime = Date().time
            Global.showMessage("再次点击，退出应用")
        } else {
            moveTaskToBack(true)
            backPressedFirstTime = 0
        }
    }

    /**
     * Stays true until the password field is first focused or its eye icon tapped; while true, the
     * field still holds the restored password, which that first action clears.
     */
    private var isInitEmailPaw = true
    private var isInitCoPaw = true

    /**
     * 显示隐藏密码
     */
    private fun showPassword(v: View) {
        // Clearing the restored password before the first toggle means a remembered password is
        // never revealed as plain text; only text typed by the user can be shown.
        if (v == emailShowPawIV) {
            if (isInitEmailPaw) {
                emailPawET?.setText("")
            }
            isInitEmailPaw = false
            isEmailPawShow = !isEmailPawShow
            emailPawET?.inputType = if (isEmailPawShow) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            emailShowPawIV?.setImageResource(if (isEmailPawShow) R.mipmap.login_password_show else R.mipmap.login_password_hide)
        } else if (v == coShowPawIV) {
            if (isInitCoPaw) {
                coPawET?.setText("")
            }
            isInitCoPaw = false
            isCoPawShow = !isCoPawShow
            coPawET?.inputType = if (isCoPawShow) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            coShowPawIV?.setImageResource(if (isCoPawShow) R.mipmap.login_password_show else R.mipmap.login_password_hide)
        }
    }

    /**
     * 登录
     */
    private fun login() {
        // Debounce: taps at 5000 and 5600 ms with SPACE_TIME 1000 keep only the first; a tap at
        // 6100 ms would be accepted.
        if (System.currentTimeMillis() - lastClickTime > SPACE_TIME) {
            lastClickTime = System.currentTimeMillis()
        } else {
            return
        }
        // A LinkedHashMap keeps the parameters in the order they are added.
        val parameters = LinkedHashMap<String, Any>()
        // The email form needs email and password, and the company form needs userId, account and
        // password; the first empty field shows a message and stops the login.
        if (viewPager?.currentItem == 0) {
            val email = emailAccET?.text?.toString() ?: ""
            if (email.isEmpty()) {
                Global.showMessage("账号不能为空")
                return
            }
            val password = emailPawET?.text?.toString() ?: ""
            if (password.isEmpty()) {
                Global.showMessage("密码不能为空")
                return
            }
            parameters["email"] = email
            parameters["password"] = password
        } else {
            val userId = coUIdET?.text?.toString() ?: ""
            if (userId.isEmpty()) {
                Global.showMessage("企业账号不能为空")
                return
            }
            val account = coAccET?.text?.toString() ?: ""
            if (account.isEmpty()) {
                Global.showMessage("账号不能为空")
                return
            }
            val password = coPawET?.text?.toString() ?: ""
            if (password.isEmpty()) {
                Global.showMessage("密码不能为空")
                return
            }
            parameters["userId"] = userId
            parameters["account"] = account
            parameters["password"] = password
        }
        // These fields are sent for both forms.
        parameters["loginKind"] = 2
        parameters["clentType"] = "android"
        // The device identifier is added only after the privacy policy has been accepted.
        if (SharedPreferencesHelper.getAgreePrivacyPolicy(this)) {
            parameters["mac"] = DeviceHelper.getUniqueIndication(contentResolver)
        }

        // For example, a device model "X1" with app version "2.0" gives "X1-v2.0".
        parameters["model"] = DeviceHelper.getDeviceModel() + "-v" + DeviceHelper.getAppVersion(this)

        //离线登陆
        val userInfo = SharedPreferencesHelper.getUserInfo(this)
        // Missing user info becomes an empty JSON object, and isOffline on that model decides
        // whether an offline login is allowed.
        val savedAccountModel = LoginAccountModel(userInfo?.toJSONObject() ?: JSONObject())
        // Offline login needs no network and a saved account flagged offline. The typed values
        // must equal the saved login parameters field by field, and no saved parameters means no
        // match. Either way it returns without a network request.
        if (!HttpRequestHelper.checkConnectOfNetwork() && savedAccountModel.isOffline) {
            val loginParam = SharedPreferencesHelper.getLoginParam(this)
            if (viewPager?.currentItem == 0) {
                if (parameters["email"] == loginParam?.get("email") && parameters["password"] == loginParam?.get("password")) {
                    LoginHelper.accountModel = savedAccountModel
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    Global.showMessage("请在有网络状态下登录")
                }
            } else {
                if (parameters["userId"] == loginParam?.get("userId") && parameters["account"] == loginParam?.get("account") && parameters["password"] == loginParam?.get("password")) {
                    LoginHelper.accountModel = savedAccountModel
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    Global.showMessage("请在有网络状态下登录")
                }
            }
            return
        }

        // The wait dialog is dismissed first in the callback, on success and on failure alike.
        val tmpWaitDialog = WaitDialog.showProgressDialog(this, "")
        LoginHelper.login(this, parameters) { status, data ->
            tmpWaitDialog.dismiss()
            if (!status) {
                // On failure the callback's data is shown to the user as the message.
                Global.showMessage(data)
                return@login
            }
            // On a first login the user stays here and is sent to change the password; otherwise
            // the main screen opens and this one finishes.
            if (LoginHelper.accountModel.firstLogin) {
                resetPassword()
            } else {
                startActivity(Intent(this, MainActivity::class.java))
                this.finish()
            }
        }
    }

    /**
     * 获取语言列表
     */
    private fun loadLanguageData() {
        // The language pickers on both pages are shown only when the server lists more than one
        // language. A response without "languages" leaves their visibility as the layout set it.
        val tmpWaitDialog = WaitDialog.showProgressDialog(this, "")
        HttpRequestHelper.requestOfPost(UrlHelper.checkLoginUrl, null) { _, data ->
            tmpWaitDialog.dismiss()
            if (!data.has("languages")) {
                return@requestOfPost
            }
            val languageList = data.parseJSONArray("languages").toJSONList()
            emailLanguageTV?.visibility = if (languageList.size > 1) View.VISIBLE else View.GONE
            coLanguageTV?.visibility = if (languageList.size > 1) View.VISIBLE else View.GONE
        }
    }

    /**
     * Reads the integer under "data" and stores it in LoginHelper.encryptionType, ahead of the
     * login request that uses the same helper.
     */
    private val EncryptionSchemeCallback = { _: Boolean, data: JSONObject ->
        //获取加密方案
        val tmpEncryption = data.parseInt("data")
        //获取配置成功后存储起来
        LoginHelper.encryptionType = tmpEncryption
    }

    /**
     * 加载加密方案
     */
    private fun loadEncryptionScheme() {
        // Runs without a wait dialog at start and again after the server setting changes.
        HttpRequestHelper.requestOfPost(UrlHelper.loginTestUrl, null, EncryptionSchemeCallback)
    }

    /**
     * 提醒改密码
     */
    private fun resetPassword() {
        // Blanks the saved password while keeping the other saved fields, so the next prefilled
        // form has an empty password. With nothing saved, the map holds only the empty password.
        val savedLoginParam = SharedPreferencesHelper.getLoginParam(this)
        val loginParam: MutableMap<String, Any>
        if (savedLoginParam == null) {
            loginParam = linkedMapOf()
        } else {
            loginParam = savedLoginParam.toMutableMap()
        }
        loginParam["password"] = ""
        SharedPreferencesHelper.putLoginParam(this, loginParam)
        AlertDialog(this).builder()
                .setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindResetPasswordMessage)
                .setPositiveButton(LanguagesHelper.remindConfirm) {
                    // Confirming opens the password change screen in reset mode; this activity is
                    // not finished, so it stays under it.
                    val tmpIntent = Intent(this, ModifyPasswordActivity::class.java)
                    tmpIntent.putExtra("IS_RESET_PASSWORD", true)
                    startActivity(tmpIntent)
                }
                .show()
    }

    /**
     * Returns false when the prompt is shown and true when the policy was already accepted.
     */
    private fun showPrivacyPolicy(): Boolean {
        if (!SharedPreferencesHelper.getAgreePrivacyPolicy(this)) {
            // The prompt text is built from fixed lines plus the app name from resources.
            var tmpPrivacy = PopUpPromptDialog(this, "服务协议与隐私政策",
                    StringBuilder().apply {
                        append("1，为帮助您使用浏览，发布信息，互动交流，我们会收集您部分必要信息;\n")
                        append("2，为提供上述服务，我们可能会收集联络方式，位置，通讯录等部分敏感信息，您有权拒绝或撤回授权;\n" +
                                "用户信息收集范围：“ANDROID ID,IP地址，硬件设备型号，MAC地址，唯一设备识别码（IMEI），位置信息等;\n" +
                                "用户信息收集方式：根据用户在软件安装及使用中授予的具体权限获取;\n" +
                                "用户信息收集目的：提供设备绑定，智能化服务;\n")
                        append("3，未经您同意，我们不会从第三方获取，共享或提供您的信息;\n")
                        append("4，我们提供了意见反馈入口;\n")
                        append("\n")
                        append("接入第三方SDK清单：\n")

                        append("极光推送\n")
                        append("小米推送\n")
                        append("使用目的：推送消息识别\n")
                        append("收集个人信息方式：根据用户在软件安装及使用中授予的具体权限获取\n")
                        append("范围：IMSI,硬件设备序列号，MAC地址，唯一设备识别码（IMEI）等\n")
                        append("用户信息收集目的：提供更智能化的服务\n")
                        append("\n")

                        append("地图定位（百度）\n")
                        append("使用目的：采集用户地理位置信息\n")
                        append("收集个人信息方式：根据用户在软件安装及使用中授予的具体权限获取\n")
                        append("范围：位置信息\n")
                        append("\n")

                        append("自启动和关联启动说明:\n")
                        append("为提升消息的送达率，及时地为您进行消息提醒，我们会默认为您开启关联启动功能，以保持应用的活跃度。此功能将存在一定频率通过系统发送广播唤醒本应用自启动或者关联启动行为，如您不想开通此功能，我们建议您手动进行关闭，一般关闭路径：设置 - 应用 - 应用启动管理 - 选择应用“示例应用”- 关闭关联启动功能\n")
                        append("\n")

                        append("如果同意接受")
                        append(resources.getText(R.string.app_name))
                        append("的服务，请点击'同意'，")
                        append("我们尽全力保护您的个人信息。谢谢您的支持！\n")
                        append("\n")
                    }.toString())
            // The link under the text opens the full policy page in WebViewActivity.
            tmpPrivacy.setExplain1Action("《隐私政策和用户协议》") {
                val tmpIntent = Intent(this, WebViewActivity::class.java)
                tmpIntent.putExtra("ENTER_URL", "https://www.vendor.example/privacy/privacy_policy.htm")
                startActivity(tmpIntent)
            }
            // Refusing finishes the activity, so the login screen cannot be used without
            // accepting.
            tmpPrivacy.setCancelAction("拒绝并退出") {
                finish()
            }
            // Accepting stores the flag, which hides this prompt from then on and lets login() add
            // the device identifier.
            tmpPrivacy.setConfirmAction("同意") {
                SharedPreferencesHelper.putAgreePrivacyPolicy(this, true)
            }
            tmpPrivacy.show()
            return false
        }
        return true
    }
}

/**
 * 邮箱登录密码框获得焦点后，延时把光标移到末尾
 */
private class EmailPasswordFocusTask(private val view: View) : TimerTask() {
    /**
     * Runs on the timer thread, so it posts to the view's UI queue before placing the cursor at
     * the end of the text.
     */
    override fun run() {
        view.post {
            (view as? EditText)?.let { it.setSelection(it.text.length) }
        }
    }
}

/**
 * 企业登录密码框获得焦点后，延时把光标移到末尾
 */
private class CompanyPasswordFocusTask(private val view: View) : TimerTask() {
    /**
     * Same as the email task, but for the company password field.
     */
    override fun run() {
        view.post {
            (view as? EditText)?.let { it.setSelection(it.text.length) }
        }
    }
}

/**
 * Moves the cursor to the end only when the field gains focus.
 */
private val EmailAccountFocusListener = View.OnFocusChangeListener { v, hasFocus ->
    if (hasFocus && v is EditText) {
        v.setSelection(v.text.length)
    }
}

private val CompanyUserIdFocusListener = View.OnFocusChangeListener { v, hasFocus ->
    if (hasFocus && v is EditText) {
        v.setSelection(v.text.length)
    }
}

private val CompanyAccountFocusListener = View.OnFocusChangeListener { v, hasFocus ->
    if (hasFocus && v is EditText) {
        v.setSelection(v.text.length)
    }
}

private val OtherLoginConfirmListener = View.OnClickListener { }

/**
 * 登录页（邮箱登录、企业登录）的适配器
 */
private class LoginPagerAdapter(private val views: List<View>) : PagerAdapter() {
    /**
     * Holds the two prebuilt page views; their count is the page count.
     */
    override fun getCount(): Int = views.size

    /**
     * instantiateItem returns the view itself as the page key, so matching a page is a plain
     * equality check.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The same prebuilt view is added each time, so fields keep their text when the pager
        // drops a page and creates it again.
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Removes the view from the container only; the list keeps it for reuse.
        container.removeView(views[position])
    }
}
