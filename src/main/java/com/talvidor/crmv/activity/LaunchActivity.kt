/*
 * Decides where the app goes at startup. A ticket-based single sign-on is required when the
 * service address contains the checked host text. Otherwise a URI type parameter selects a
 * follow-up record, an audit task or a ticket login, and with no type an automatic login uses URI
 * or saved credentials. Every network step runs behind a WaitDialog that is dismissed in its
 * callback, and every path ends by starting another activity and finishing this one. enterMain and
 * enterLogin share the endLaunch flag, so the first to navigate wins and later calls from the
 * login test or the three-second timer do nothing.
 */
package com.talvidor.crmv.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.talvidor.crmv.Global
import com.talvidor.crmv.R
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LanguagesHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.ModuleHelper
import com.talvidor.crmv.helper.SharedPreferencesHelper
import com.talvidor.crmv.helper.UrlHelper
import com.talvidor.crmv.widget.WaitDialog
import com.talvidor.crmv.widget.view.AlertDialog
import org.json.JSONObject

class LaunchActivity : Activity() {

    /**
     * Set once enterMain or enterLogin has started its target screen. Both return early when it is
     * true, so at most one of them navigates even though the timer and the login test result can
     * both call them.
     */
    private var endLaunch: Boolean = false

    /**
     * True only when this activity is not the task root and the intent carries the launcher
     * category with the MAIN action, meaning a launcher start while the task already holds other
     * activities. Callers then just finish instead of starting a second login flow.
     */
    private fun isRepeatLaunch():Boolean{
        //判断当前Activity是否是任务栈中第一个Activity,可区分第一次启动，屏幕配置，语言切换等情况
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) ){
            if (intent.action == Intent.ACTION_MAIN){
                return true
            }
        }

        return false
    }


    override fun onResume() {
        super.onResume()

        print(intent.getStringExtra("account"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The ticket is read from the URI query first and falls back to the ticket extra when it
        // is missing or empty.
        var ticket = intent?.data?.getQueryParameter("ticket")


        if (ticket.isNullOrEmpty()) {
            ticket = intent.getStringExtra("ticket")
        }
        var type = intent?.data?.getQueryParameter("type")
        // The three paths are exclusive: a service address containing the checked host text always
        // needs a ticket, else a URI type parameter selects a deep-link action, else saved or URI
        // credentials are used.
        if (UrlHelper.serviceAddress.contains("sso-partner.example")) {
            //服务器地址需要动态传入一个ticket
            if (ticket.isNullOrEmpty()) {
                //未获取到ticket，则提示并关闭应用
                Global.showMessage("获取ticket失败，请重新打开")
                finish()
            } else {
                //使用ticket登录服务器
                singlelogin(ticket) { succeed ->
                    if (succeed) {
                        //进入应用主界面
                        enterMain()
                        finish()
                    } else {
                        Global.showMessage("登陆失败")
                        finish()
                    }
                }
            }


        } else if (!type.isNullOrEmpty()) {

            if (type=="check"){
                var decode = intent?.data?.getQueryParameter("decode")
                var  ticket = intent?.data?.getQueryParameter("ticket")
              // Both values must be non-empty, or the activity closes after a message without
              // attempting sign-on.
              if(ticket.isNullOrEmpty()||decode.isNullOrEmpty()){
                  Global.showMessage("缺少关键参数")
                  finish()
                  return;
              }


                //使用ticket登录服务器
                singlelogin(ticket) { succeed ->
                    if (succeed) {
                      // After sign-on the record screen opens on the customer_follow module, with
                      // the decode value passed through unchanged.
                      var intent =  Intent(this,ShowRecordActivity::class.java)
                        intent.putExtra("MODULE_ID", "customer_follow")
                        intent.putExtra("decode",decode)
                        intent.putExtra("GG","gg")
                        startActivity(intent)
                        finish()

                    } else {
                        finish()
                    }
                }



            }else  if (type=="audit"){
                var objectId = intent?.data?.getQueryParameter("objectId")
                var  ticket = intent?.data?.getQueryParameter("ticket")
                if(ticket.isNullOrEmpty()||objectId.isNullOrEmpty()){
                    Global.showMessage("缺少关键参数")
                    finish()
                    return;
                }


                //使用ticket登录服务器
                singlelogin(ticket) { succeed ->
                    if (succeed) {
                        // objectId becomes the id of a one-field record so the same task loader
                        // can fetch it, and true adds searchTaskType to that request.
                        val recordData = JSONObject().put("id", objectId)

                        showMyTaskWFOfLoadSourceData(recordData, true)
                    } else {
                        finish()
                    }
                }



            }else if (type=="login"){
                var  ticket = intent?.data?.getQueryParameter("ticket")
                if(ticket.isNullOrEmpty()){
                    Global.showMessage("缺少关键参数")
                    finish()
                    return;
                }

                // The repeat-launch check runs only after the ticket check, so a missing ticket
                // still shows the message first.
                if (this.isRepeatLaunch()) {
                    finish()
                    return
                }
                //使用ticket登录服务器
                singlelogin(ticket) { succeed ->
                    if (succeed) {
                        enterMain()
                    }else {
                        // A failed sign-on on this path opens the login screen instead of only
                        // closing.
                        enterLogin()
                    }
                }


            }

        } else {
            if (this.isRepeatLaunch()) {
                finish()
                return
            }

            // The layout is shown only on the automatic login path, which may wait up to three
            // seconds before navigating.
            this.setContentView(R.layout.activity_launch)
            //服务器无需ticket，直接使用保存的用户名和密码尝试登录
            this.login()
        }
    }



    /**
     * Asks the server which module and view data belong to a task id, then hands the response to
     * showMyTaskWFOfEnterForm. An empty id returns without any message and leaves the activity
     * open. searchTaskType is sent only when isNotify is true. A response lacking moduleId or
     * viewData is handled like a failed request: a message is shown, then the activity finishes.
     */
    private fun showMyTaskWFOfLoadSourceData(recordData: JSONObject, isNotify: Boolean=false) {
        val taskId = recordData.parseString("id")
        if (taskId.isEmpty()) return
        val serviceUrl = UrlHelper.myTaskWFGetModuleIdAndDataUrl



        val param: MutableMap<String, Any> = mutableMapOf()
        param.put("taskId", taskId)
        param.put("isMobile", true)
        if (isNotify) param.put("searchTaskType", true)

        val waitDialog: WaitDialog = WaitDialog.showProgressDialog(this, "")

        HttpRequestHelper.requestOfBgThreadPost(serviceUrl, param) { success, json ->
            waitDialog.dismiss()

            if (success && json.has("moduleId") && json.has("viewData")) {
                showMyTaskWFOfEnterForm(taskId, json)
            }else {
                //单据可能已被审批
                Global.showMessage(LanguagesHelper.hintTaskMayHaveBeenAudited)

                finish()
            }

        }

    }

    /**
     * Loads the module configuration for the task's moduleId and opens either FormActivity or
     * AuditTaskActivity with the same task extras. Every outcome, including an empty moduleId or a
     * missing module, finishes this activity.
     */
    private fun showMyTaskWFOfEnterForm(taskId: String, sourceData: JSONObject) {
        //获取任务所属模块的id
        val moduleId = sourceData.parseString("moduleId")
        if (moduleId.isEmpty()) {
            Global.showMessage(LanguagesHelper.hintModuleNotConfigured);
            finish()
        }else {
            //使用模块id从服务器尝试加载模块数据
            val waitDialog: WaitDialog = WaitDialog.showProgressDialog(this, "")
            ModuleHelper.getModule(this, moduleId) { module ->
                waitDialog.dismiss()

                if (module == null) {
                    //如果未能拿到模块配置则提示并返回
                    Global.showMessage(LanguagesHelper.hintModuleNotConfigured)
                    finish()
                }else {
                    //取得待办类型
                    val taskType = sourceData.parseInt("taskType")
                    //表单修改权限
                    val canModify = sourceData.parseBoolean("processNodeSet.isAllowModifyForm")
                    //委托任务类型是否为空
                    val allowBan = sourceData.parseString("delegateTaskType").isNullOrEmpty()
                    //获取表单视图数据
                    val formValues = sourceData.parseJSONObject("viewData")
                    //获取表单视图id
                    var viewId = sourceData.parseString("viewId")
                    // When the response names no view, the view id is the result of
                    // getSmallHumpModuleId(moduleId) followed by the suffix mview.
                    if (viewId.isEmpty()) {
                        viewId = "${ModuleHelper.getSmallHumpModuleId(moduleId)}mview"
                    }
                    //判断任务中是否开启询问审批流程
                    if (taskType != 2 && (!(sourceData.parseString("inquiryState") == "询问中") && !(sourceData.parseString("inquiryState") == "询问完成"))) {


                    val intent = Intent(this, FormActivity::class.java)
                    intent.putExtra("MODULE_ID", moduleId)
                    intent.putExtra("VIEW_ID", viewId)
                    intent.putExtra("FORM_VALUES", formValues.toString())
                    intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                    intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                    intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", canModify)
                    intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                    startActivity(intent)
                    finish()

                    }else {
                        val intent = Intent(this, AuditTaskActivity::class.java)
                        intent.putExtra("MODULE_ID", moduleId)
                        intent.putExtra("VIEW_ID", viewId)
                        // IS_QUESTION is true only for the first of the two checked inquiry
                        // values. So taskType 2 with no inquiry, or with the second value, passes
                        // false.
                        intent.putExtra("IS_QUESTION", sourceData.parseString("inquiryState") == "询问中")
                        intent.putExtra("QUESTION_STRING", sourceData.parseString("inquiryComment"))
                        intent.putExtra("FORM_VALUES", formValues.toString())
                        intent.putExtra("MY_TASK_WF_TASK_TYPE", taskType)
                        intent.putExtra("MY_TASK_WF_TASK_ID", taskId)
                        intent.putExtra("MY_TASK_WF_ALLOW_MODIFY", canModify)
                        intent.putExtra("MY_TASK_WF_ALLOW_Ban", allowBan)
                        startActivity(intent)

                        finish()
                    }
                }

            }

        }

    }

    /**
     * Posts the ticket through LoginHelper.singleSignOn behind a wait dialog. The dialog is
     * dismissed on both outcomes before response runs, and a failure also shows the returned error
     * message.
     */
    private fun singlelogin(ticket: String, response: (succeed: Boolean) -> Unit) {
        val param = mutableMapOf<String, Any>()
        param.put("ticket", ticket)

        //展示等待对话框
        val waitDialog: WaitDialog = WaitDialog.showProgressDialog(this, "")

        //使用ticket尝试登录
        LoginHelper.singleSignOn(this,false, param) { succeed, errMsg ->
            if (succeed) {
                //结束等待对话框
                waitDialog.dismiss()

                response(true)
            } else {
                //结束等待对话框
                waitDialog.dismiss()

                //登陆失败
                Global.showMessage(errMsg)

                response(false)
            }
        }
    }

    /**
     * Called when the login test succeeds on a first login. The saved login parameters keep every
     * other field while password is blanked; when nothing was saved, a map holding only an empty
     * password is stored. The confirm button then opens ModifyPasswordActivity in reset mode
     * without finishing this activity.
     */
    internal fun resetPassword() {
        //清空保存的密码
        val param: MutableMap<String, Any> = SharedPreferencesHelper.getLoginParam(this)?.toMutableMap() ?: mutableMapOf()
        param.put("password", "")
        SharedPreferencesHelper.putLoginParam(this, param)

        //提示用户修改密码
        AlertDialog(this).builder()
                .setTitle(LanguagesHelper.remindRemind)
                .setMsg(LanguagesHelper.remindResetPasswordMessage)
                .setPositiveButton(LanguagesHelper.remindConfirm) {
                    val intent = Intent(this, ModifyPasswordActivity::class.java)
                    intent.putExtra("IS_RESET_PASSWORD", true)
                    startActivity(intent)
                }
                .show()
    }

    //region login methods

    private fun login() {

        // The test request carries no body, and its callback is built from this activity and the
        // chosen parameters.
        val loginParam: Map<String, Any>? = getLoginParameters()


        if (loginParam == null) {
            //如果未能获取到登录参数，则跳转到登陆界面
            enterLogin()
        }
        else {
            //先尝试访问服务器
            HttpRequestHelper.requestOfPost(
                    UrlHelper.loginTestUrl,
                    null,
                    LoginTestCallback(this, loginParam))

            //如果3秒内未完成访问服务器则进入登陆界面
            Handler().postDelayed({

                // This fires even after a successful test. endLaunch, and the firstLogin check in
                // enterLogin, make it do nothing once another screen has been opened or the reset
                // prompt is showing.
                this.enterLogin()

            }, 3000)
        }
    }

    /**
     * URI credentials are used only when userId, account and password are all present. If any one
     * is missing, the saved parameters are returned instead, and a null result leads to the login
     * screen. model joins the device model and app version, so model X with version 1.2 gives
     * X-v1.2.
     */
    private fun getLoginParameters(): Map<String, Any>? {
        //获取URI中的用户id、账号和密码
        val userId = intent?.data?.getQueryParameter("userId")
        val account = intent?.data?.getQueryParameter("account")
        val password = intent?.data?.getQueryParameter("password")

        if (userId != null && account != null && password != null) {
            //使用用户Id、账号和密码进行登陆
            val loginParam: MutableMap<String, Any> = mutableMapOf()
            loginParam.put("userId", userId)
            loginParam.put("account", account)
            loginParam.put("password", password)
            loginParam.put("loginKind", 2)
            loginParam.put("clentType", "android")
            loginParam.put("mac", DeviceHelper.getUniqueIndication(this.contentResolver))
            loginParam.put("model", "${DeviceHelper.getDeviceModel()}-v${DeviceHelper.getAppVersion(this)}")
            return loginParam
        }
        else {
            //读取保存的登录参数
            return SharedPreferencesHelper.getLoginParam(applicationContext)
        }
    }

    /**
     * Forwards deep-link values from the launching URI to MainActivity as extras, adding each one
     * only when it is non-empty.
     */
    internal fun enterMain() {
        //获取URI中的外部参数
        var type = intent?.data?.getQueryParameter("type")
        // With the checked host text in the service address, type is always replaced by the fixed
        // value, so a push message cannot set the audit type on that path.
        if (UrlHelper.serviceAddress.contains("sso-partner.example")) {
            //服务器地址需要动态传入一个ticket
            type = "zhld"
        }
        var objectId = intent?.data?.getQueryParameter("object_id")
        // A tapped task push (JpXReceiver) hands its extras here: the task opens as the audit link does.
        val push = intent?.getStringExtra("jpush_message")?.toJSONObject()
        // For example, no URI type plus a push whose moduleId is my_task_wf sends TYPE audit, with
        // OBJECT_ID taken from the push objectId.
        if (type.isNullOrEmpty() && push?.parseString("moduleId") == "my_task_wf") {
            type = "audit"
            objectId = push.parseString("objectId")
        }
        val moduleId = intent?.data?.getQueryParameter("mouled_id")
        val viewId = intent?.data?.getQueryParameter("view_id")
        val recordId = intent?.data?.getQueryParameter("record_id")
        val viewlistId =intent?.data?.getQueryParameter("viewList_id")
        if (this.endLaunch) return


        //进入应用主界面
        val intent = Intent(this, MainActivity::class.java)
        if (!type.isNullOrEmpty()) {
            intent.putExtra("TYPE", type)
        }
        if (!objectId.isNullOrEmpty()) {
            intent.putExtra("OBJECT_ID", objectId)
        }
        if (!moduleId.isNullOrEmpty()) {
            intent.putExtra("MODULE_ID", moduleId)
        }
        if (!viewId.isNullOrEmpty()) {
            intent.putExtra("VIEW_ID", viewId)
        }
        if (!recordId.isNullOrEmpty()) {
            intent.putExtra("RECORD_ID", recordId)
        }
        if (!viewlistId.isNullOrEmpty()) {
            intent.putExtra("VIEWLIST_ID", viewlistId)
        }
        this.startActivity(intent)
        this.finish()
        this.endLaunch = true
    }

    internal fun enterLogin() {
        // Does nothing while accountModel.firstLogin is true, so the three-second timer cannot
        // replace the password reset prompt.
        if (LoginHelper.accountModel.firstLogin) return
        if (this.endLaunch) return


        this.startActivity(Intent(this, LoginActivity::class.java))
        this.finish()
        this.endLaunch = true
    }

    //endregion
}
