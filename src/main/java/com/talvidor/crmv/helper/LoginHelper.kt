/*
 * Holds the logged-in session state and runs two login paths that post parameters and, on success,
 * rebuild the account model from the response. Both paths then set the file address, restore the
 * saved language and start the module, notice and dictionary cache loads. Neither reports success
 * until translations have loaded. The password login also records the login parameters, which can
 * clear the module cache when the account changes. It also fetches the employee record into the
 * account and registers push alias and tags. The async callbacks share accountModel, so any
 * request reading it must start after it is replaced.
 */
package com.talvidor.crmv.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import com.hyphenate.chat.EMClient
import com.talvidor.crmv.activity.ExperienceLoginActivity
import com.talvidor.crmv.activity.LoginActivity
import com.talvidor.crmv.dataModels.LoginAccountModel
import com.talvidor.crmv.extents.addAll
import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.toJSONList
import com.talvidor.crmv.service.AdvanceNoticeService
import org.json.JSONObject
import java.util.Locale

object LoginHelper {

    /**
     * When this is 1, login sends the password lowercased and passed through toMD5. Any other
     * value sends it unchanged.
     */
    var encryptionType: Int = 0

    /**
     * The getter's JVM name is accountModel, so the explicit getAccountModel() below can exist
     * without a signature clash. The model starts from an empty JSONObject until a login replaces
     * it.
     */
    @get:JvmName("accountModel")
    var accountModel: LoginAccountModel = LoginAccountModel(JSONObject())

    fun getAccountModel() = accountModel

    /**是否试用账号*/
    var tiyan = false

    /**
     * Raw password taken from the login parameters in setLoginAccount, before any hashing. It is
     * empty when the parameters have none.
     */
    var accountPaw = ""

    /**
     * Unlike login, this path saves no login parameters, sets no push tags and does not fetch the
     * employee record.
     */
    fun singleSignOn(context: Context, isAudit: Boolean, parameters: Map<String, Any>, response: (Boolean, String) -> Unit) {
        HttpRequestHelper.requestOfPost(UrlHelper.getSingleSignOnUrl, parameters) { success, data ->
            if (success && JSONHelper.parseBoolean(data, "success")) {
                accountModel = LoginAccountModel(data)
                setFileUrl(accountModel.fileUrl, accountModel.localFileUrl)
                obtainLocalSetup(context)
                // The success callback fires only from the translation-load completion. The cache
                // loads below start immediately without waiting for it.
                LanguagesHelper.loadTranslateData {
                    response(true, "登陆成功")
                }
                ModuleHelper.initModuleCache(context)
                AdvanceNoticeService.initAdvanceNotice(context)
                CacheDataDictHelper.loadCacheDataDict()
                CacheDataDictHelper.loadExpressCompany()
            } else {
                // Falls back to a default failure text when the response carries no msg.
                var msg = JSONHelper.parseString(data, "msg")
                if (msg.isEmpty()) {
                    msg = "登陆失败"
                }
                response(false, msg)
            }
        }
    }

    fun login(context: Context, parameters: Map<String, Any>, response: (Boolean, String) -> Unit) {
        val url = UrlHelper.loginUrl
        val params = parameters.toMutableMap()
        val password = parameters["password"]?.toString() ?: ""
        if (encryptionType == 1) {
            // If toMD5 yields null, the plain password is sent instead.
            params["password"] = password
                    .lowercase()
                    .toMD5()
                    ?: password
        }
        HttpRequestHelper.requestOfPost(url, params) { success, data ->
            if (success && JSONHelper.parseBoolean(data, "success")) {
                // Receives the original parameters, so the stored login parameters and accountPaw
                // keep the unhashed password.
                setLoginAccount(context, parameters)
                accountModel = LoginAccountModel(data)
                // Must follow the accountModel assignment because getMyData reads accountModel.id
                // for its request.
                getMyData()
                // Only offline-enabled accounts have the raw response saved locally.
                if (accountModel.isOffline)
                    SharedPreferencesHelper.putUserInfo(context, data.toString())
                setJPushTags(context, accountModel.jpushAlias, accountModel.jpushTags)
                setFileUrl(accountModel.fileUrl, accountModel.localFileUrl)
                obtainLocalSetup(context)
                LanguagesHelper.loadTranslateData {
                    response(true, "登陆成功")
                }
                ModuleHelper.initModuleCache(context)
                AdvanceNoticeService.initAdvanceNotice(context)
                CacheDataDictHelper.loadCacheDataDict()
                CacheDataDictHelper.loadExpressCompany()
            } else {
                var msg = JSONHelper.parseString(data, "msg")
                if (msg.isEmpty()) {
                    msg = "登陆失败"
                }
                response(false, msg)
            }
        }
    }

    /**
     * Posts the current account id and merges the first record of the returned "data" array into
     * accountModel.account. On failure or an empty list the account is left unchanged, with no
     * callback.
     */
    fun getMyData() {
        HttpRequestHelper.requestOfPost(UrlHelper.getRecordUrl("employee"), mapOf(
                "id" to accountModel.id
        )) { success, data ->
            if (success && data.parseBoolean("success")) {
                val list = data.parseJSONArray("data").toJSONList()
                if (list.size > 0) {
                    val item = list[0]
                    accountModel.account.addAll(item)
                }
            }
        }
    }

    /**
     * Only an Activity context opens the login screen and finishes itself. LogoutRunnable starts
     * on a new thread for every context.
     */
    fun logout(context: Context) {
        if (context is Activity) {
            context.startActivity(Intent(context, LoginActivity::class.java))
            context.finish()
        }
        Thread(LogoutRunnable(context)).start()
    }

    /**
     * From LoginActivity, the module cache is cleared when the saved email differs from the new
     * one. Example: saved "a" and new "b" clears it. Without a saved email, it is cleared when
     * saved userId and account both exist and either differs. The new parameters are then saved.
     * ExperienceLoginActivity always clears and saves nothing.
     */
    internal fun setLoginAccount(context: Context, parameters: Map<String, Any>) {
        if (context is LoginActivity) {
            val loginParam = SharedPreferencesHelper.getLoginParam(context)
            if (loginParam?.get("email") != null    //账号相同时不清除基础数据缓存
                    && loginParam["email"] != parameters["email"]) {
                clearLocalCache(context)
            } else if (loginParam?.get("userId") != null    //账号相同时不清除基础数据缓存
                    && loginParam?.get("account") != null //企业账号相同时不清除基础数据缓存
                    && (loginParam["userId"] != parameters["userId"]
                            || loginParam["account"] != parameters["account"])) {
                clearLocalCache(context)
            }
            SharedPreferencesHelper.putLoginParam(context, parameters)
        } else if (context is ExperienceLoginActivity) {
            clearLocalCache(context)
        }
        accountPaw = parameters["password"]?.toString() ?: ""
    }

    internal fun setJPushTags(context: Context, jpushAlias: String, jpushTags: List<String>) {
        // Sets the alias under sequence 1001. Tags are cleared and then replaced under sequence
        // 1002, and an empty set is used when filtering returns null.
        JPushInterface.setAlias(context, 1001, jpushAlias)
        JPushInterface.cleanTags(context, 1002)
        val filterValidTags = JPushInterface.filterValidTags(jpushTags.toSet())
        JPushInterface.setTags(context, 1002, filterValidTags ?: emptySet())
    }

    /**
     * The login is attempted only when both the id and the password are non-empty.
     */
    private fun loginEasemob(context: Context, qxUid: String, qxPwd: String) {
        if (qxUid.isNotEmpty() && qxPwd.isNotEmpty()) {
            EMClient.getInstance().login(qxUid, qxPwd, LoginEasemobCallback(context))
        }
    }

    /**
     * The local file URL is used only when, after polishing, it contains the service address.
     * Otherwise, as when it is empty, the polished remote fileUrl is used.
     */
    internal fun setFileUrl(fileUrl: String, localFileUrl: String) {
        if (localFileUrl.isEmpty()) {
            UrlHelper.fileAddress = UrlHelper.polishingAddress(fileUrl)
        } else {
            val localAddress = UrlHelper.polishingAddress(localFileUrl)
            if (localAddress.contains(UrlHelper.serviceAddress)) {
                UrlHelper.fileAddress = localAddress
            } else {
                UrlHelper.fileAddress = UrlHelper.polishingAddress(fileUrl)
            }
        }
    }


    internal fun obtainLocalSetup(context: Context) {
        // A saved language name replaces the current one only when non-empty.
        SharedPreferencesHelper.getLanguageName(context)?.let {
            if (it.isNotEmpty()) {
                LanguagesHelper.languageName = it
            }
        }
    }

    /**
     * Clearing the local cache here means clearing the module cache only.
     */
    private fun clearLocalCache(context: Context) {
        ModuleHelper.clearModules(context)
    }
}
