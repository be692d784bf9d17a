package com.talvidor.crmv.activity

import com.talvidor.crmv.helper.LoginHelper
import org.json.JSONObject

/**
 * Answer of login/test on launch: the server is reachable, so log in with the launch parameters
 * (LoginTestResultHandler then goes on); otherwise the login screen.
 */
internal class LoginTestCallback(val activity: LaunchActivity, private val loginParam: Map<String, Any>) : (Boolean, JSONObject) -> Unit {

    override fun invoke(success: Boolean, resultData: JSONObject) {
        if (success) {
            LoginHelper.login(activity, loginParam, LoginTestResultHandler(this))
        } else {
            activity.enterLogin()
        }
    }
}
