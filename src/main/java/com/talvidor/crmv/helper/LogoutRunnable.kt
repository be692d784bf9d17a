package com.talvidor.crmv.helper

import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.hyphenate.chat.EMClient

/**
 * The background part of logging out: clears the saved password (as LaunchActivity.resetPassword
 * does) so the next start shows the login screen with the account filled in, ends the session on
 * the server, unbinds the push alias and tags, and leaves the chat.
 */
internal class LogoutRunnable(private val context: Context) : Runnable {
    override fun run() {
        SharedPreferencesHelper.getLoginParam(context)?.let { SharedPreferencesHelper.putLoginParam(context, it + ("password" to "")) }
        HttpRequestHelper.requestOfPost(UrlHelper.logoutUrl, null) { _, _ -> }
        JPushInterface.setAliasAndTags(context, "", HashSet())
        if (EMClient.getInstance().isConnected) EMClient.getInstance().logout(true)
    }
}
