/*
 * Answers offline questions from the offline-module id list saved in shared preferences, read as a
 * JSON string array. A missing value counts as an empty list. One check pairs list membership with
 * no network connection, another with the account's offline flag.
 */
package com.talvidor.crmv.helper

import android.content.Context
import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toStringList

object OffLineHelper {
    //判断系统账套是否有可用离线模块
    fun systermyHaveOffLineMoudel(context: Context): Boolean {
        // True when at least one offline module id is saved.
        return (SharedPreferencesHelper.getOfflineModule(context)?.toJSONArray()?.toStringList()
                ?: emptyList()).isNotEmpty()
    }

    //判断模块是否是离线模块
    fun isOffLineMoudel(context: Context, moudelId: String): Boolean {
        // True only when the id is listed and the network check reports no connection.
        return ((SharedPreferencesHelper.getOfflineModule(context)?.toJSONArray()?.toStringList()
                ?: emptyList()).contains(moudelId)
                && !HttpRequestHelper.checkConnectOfNetwork())

    }

    //判断模块是否是离线模块且账号开启离线
    fun isOffLineMoudelNoAndHaveNet(context: Context, moudelId: String): Boolean {
        // True when the id is listed and the current account has isOffline set, whatever the
        // network state.
        return ((SharedPreferencesHelper.getOfflineModule(context)?.toJSONArray()?.toStringList()
                ?: emptyList()).contains(moudelId)
                && LoginHelper.accountModel.isOffline)

    }
}
