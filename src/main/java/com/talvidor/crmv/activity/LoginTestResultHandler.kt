/*
 * Routes a boolean outcome through the activity held by its LoginTestCallback. Success leads to
 * resetPassword on a first login and to enterMain otherwise, while failure leads to enterLogin.
 */
package com.talvidor.crmv.activity

import com.talvidor.crmv.helper.LoginHelper

internal class LoginTestResultHandler(private val callback: LoginTestCallback) : (Boolean, String) -> Unit {

    override fun invoke(success: Boolean, resultData: String) {
        if (success) {
            if (LoginHelper.accountModel.firstLogin) {
                callback.activity.resetPassword()
            }
            else {
                callback.activity.enterMain()
            }
        }
        else {
            callback.activity.enterLogin()
        }
    }

}
