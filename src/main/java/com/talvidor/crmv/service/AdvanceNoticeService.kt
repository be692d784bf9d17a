package com.talvidor.crmv.service

import android.content.Context
import com.talvidor.crmv.helper.HttpRequestHelper
import com.talvidor.crmv.helper.LoginHelper
import com.talvidor.crmv.helper.UrlHelper

/**
 * The sign-in / sign-out reminders: when the account has them on (atdRemind), asks the server to
 * send them ahead by the account's minutes; they arrive as "atdModel" pushes (JpXReceiver).
 */
object AdvanceNoticeService {
    fun initAdvanceNotice(context: Context) {
        val account = LoginHelper.accountModel
        if (!account.atdRemind) return
        HttpRequestHelper.requestOfBgThreadPost(UrlHelper.advanceNoticeUrl, mapOf(
                "empId" to account.id,
                "atdSignInAdvMinute" to account.atdSignInAdvMinute,
                "atdSignOutAdvMinute" to account.atdSignOutAdvMinute)) { _, _ -> }
    }
}
