/*
 * Stores app settings and small JSON payloads in one private SharedPreferences file, each under a
 * fixed key constant. Each put/get pair wraps putString/getString or putBoolean/getBoolean. Lists,
 * maps and JSON objects are serialised to JSON text by extension functions on write and parsed
 * back on read. Getters separate unset values from stored ones: a missing key gives null, the
 * string getters also map empty text to null, the collection getters map empty results to null,
 * and the boolean getters fall back to false.
 */
package com.talvidor.crmv.helper

import android.content.Context

import com.talvidor.crmv.extents.toJSONArray
import com.talvidor.crmv.extents.toJSONObject
import com.talvidor.crmv.extents.toMap
import com.talvidor.crmv.extents.toMapOfIntValue
import com.talvidor.crmv.extents.toStringList

import org.json.JSONObject

/**
 * Description: 本地化SharePreferences存储帮助类
 */
object SharedPreferencesHelper {

    /**
     * These constants are the stored preference names, so renaming one leaves values saved under
     * the old name unreachable.
     */
    private const val userInfo = "userInfo"
    private const val offlineModuleKey = "offlineModuleKey"
    private const val serviceAddressKey = "serviceAddressKey"
    private const val historyServerKey = "historyServerKey"
    private const val loginParamKey = "loginParamKey"
    private const val experienceLoginParamKey = "experienceLoginParamKey"
    private const val moduleVersionKey = "moduleVersionKey"
    private const val languageNameKey = "languageNameKey"
    private const val openWorkMenuKey = "openWorkMenuKey"
    private const val keep360ViewKey = "keep360ViewKey"
    private const val keepFormViewKey = "keepFormViewKey"
    private const val forceNoticeKey = "forceNoticeKey"
    private const val localAttendanceInfoKey = "localAttendanceInfoKey"
    private const val agreePrivacyPolicyKey = "agreePrivacyPolicyKey"

    fun putUserInfo(context: Context, value: String) {
        putString(context, userInfo, value)
    }

    fun getUserInfo(context: Context): String? {
        val value = getString(context, userInfo)
        // An empty string and a missing key both give null, so storing "" acts like clearing the
        // value.
        return if (value != null) {
            if (value.isEmpty()) {
                null
            } else {
                value
            }
        } else {
            null
        }
    }

    fun putOfflineModule(context: Context, value: String) {
        putString(context, offlineModuleKey, value)
    }

    fun getOfflineModule(context: Context): String? {
        val value = getString(context, offlineModuleKey)
        return if (value != null) {
            if (value.isEmpty()) {
                null
            } else {
                value
            }
        } else {
            null
        }
    }

    fun putServiceAddress(context: Context, value: String) {
        putString(context, serviceAddressKey, value)
    }

    fun getServiceAddress(context: Context): String? {
        val value = getString(context, serviceAddressKey)
        return if (value != null) {
            if (value.isEmpty()) {
                null
            } else {
                value
            }
        } else {
            null
        }
    }

    fun putHistoryServer(context: Context, value: List<String>) {
        // The list is saved as the text of a JSON array.
        val data = value.toJSONArray().toString()
        putString(context, historyServerKey, data)
    }

    fun getHistoryServer(context: Context): List<String>? {
        val value = getString(context, historyServerKey)
        var returnData: List<String>? = null
        // The text is parsed twice; an empty array yields null rather than an empty list.
        if (value != null && value.toJSONArray().toStringList().isNotEmpty()) {
            returnData = value.toJSONArray().toStringList()
        }
        return returnData
    }

    fun putLoginParam(context: Context, value: Map<String, Any>) {
        val valueString = value.toJSONObject().toString()
        putString(context, loginParamKey, valueString)
    }

    fun getLoginParam(context: Context): Map<String, Any>? {
        val value = getString(context, loginParamKey)
        var returnData: Map<String, Any>? = null
        // An empty object yields null, the same as a missing key.
        if (value != null && value.toJSONObject().toMap().isNotEmpty()) {
            returnData = value.toJSONObject().toMap()
        }
        return returnData
    }

    fun putExperienceLoginParam(context: Context, value: Map<String, Any>) {
        val valueString = value.toJSONObject().toString()
        putString(context, experienceLoginParamKey, valueString)
    }

    fun getExperienceLoginParam(context: Context): Map<String, Any>? {
        val value = getString(context, experienceLoginParamKey)
        var returnData: Map<String, Any>? = null
        if (value != null && value.toJSONObject().toMap().isNotEmpty()) {
            returnData = value.toJSONObject().toMap()
        }
        return returnData
    }

    fun putModuleVersion(context: Context, value: Map<String, Any>) {
        // The map is written as a Map<String, Any>.
        val valueString = value.toJSONObject().toString()
        putString(context, moduleVersionKey, valueString)
    }

    fun getModuleVersion(context: Context): Map<String, Int>? {
        val value = getString(context, moduleVersionKey)
        // toMapOfIntValue reads that map back typed as Map<String, Int>, and an empty result gives
        // null.
        return if (value != null && value.toJSONObject().toMapOfIntValue().isNotEmpty()) {
            value.toJSONObject().toMapOfIntValue()
        } else {
            null
        }
    }

    fun putLanguageName(context: Context, value: String) {
        putString(context, languageNameKey, value)
    }

    fun getLanguageName(context: Context): String? {
        val value = getString(context, languageNameKey)
        return if (value != null) {
            if (value.isEmpty()) {
                null
            } else {
                value
            }
        } else {
            null
        }
    }

    fun putOpenWorkMenu(context: Context, value: Boolean) {
        putBoolean(context, openWorkMenuKey, value)
    }

    fun getOpenWorkMenu(context: Context): Boolean {
        // Gives false when the value was never stored; the other boolean getters below follow the
        // same rule.
        return getBoolean(context, openWorkMenuKey) ?: false
    }

    fun putKeep360View(context: Context, value: Boolean) {
        putBoolean(context, keep360ViewKey, value)
    }

    fun getKeep360View(context: Context): Boolean {
        return getBoolean(context, keep360ViewKey) ?: false
    }

    fun putKeepFormView(context: Context, value: Boolean) {
        putBoolean(context, keepFormViewKey, value)
    }

    fun getKeepFormView(context: Context): Boolean {
        return getBoolean(context, keepFormViewKey) ?: false
    }

    fun putForceNotice(context: Context, value: Boolean) {
        putBoolean(context, forceNoticeKey, value)
    }

    fun getForceNotice(context: Context): Boolean {
        return getBoolean(context, forceNoticeKey) ?: false
    }

    fun putLocalAttendanceInfo(context: Context, value: JSONObject) {
        val valueString = value.toString()
        putString(context, localAttendanceInfoKey, valueString)
    }

    fun getLocalAttendanceInfo(context: Context): JSONObject? {
        val value = getString(context, localAttendanceInfoKey)
        // Empty text gives null; otherwise toJSONObject parses the stored text.
        return if (value != null && value.isNotEmpty()) {
            value.toJSONObject()
        } else {
            null
        }
    }

    fun putAgreePrivacyPolicy(context: Context, value: Boolean) {
        putBoolean(context, agreePrivacyPolicyKey, value)
    }

    fun getAgreePrivacyPolicy(context: Context): Boolean {
        return getBoolean(context, agreePrivacyPolicyKey) ?: false
    }

    /**
     * The key comes from the caller and shares the file with the fixed keys above.
     */
    fun putTempSaveFormValues(context: Context, key: String, value: JSONObject?) {
        val saveValue =
            if (value != null && value.keys().hasNext()) {
                value.toString()
            } else {
                ""
            }
        putString(context, key, saveValue)
    }

    fun getTempSaveFormValues(context: Context, key: String): JSONObject? {
        val value = getString(context, key)
        // Returns an object only when the key exists, the text is non-empty and the parsed object
        // has at least one key.
        return if (value != null && value.isNotEmpty() && value.toJSONObject().keys().hasNext()) {
            value.toJSONObject()
        } else {
            null
        }
    }

    /**
     * 以文件形式存储String类型消息
     *
     * @param context 上下文引用
     * @param key     存储Key
     * @param value   存储值
     */
    private fun putString(context: Context, key: String, value: String) {
        // Every value in this helper goes into the one "crmvSPFile" file.
        val sp = context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key, value)
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // reporting no result.
        editor.apply()
    }

    /**
     * 通过存储Key得到存储值
     *
     * @param context 上下文引用
     * @param key     存储Key
     * @return 存储值
     */
    fun getString(context: Context, key: String): String? {
        val sp = context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE)
        // The contains check is what separates a missing key, which gives null, from a stored
        // value.
        return if (sp.contains(key)) {
            sp.getString(key, "")
        } else {
            null
        }
    }

    /**
     * 以文件形式存储Boolean消息
     *
     * @param context 上下文引用
     * @param key     存储Key
     * @param value   存储值
     */
    fun putBoolean(context: Context, key: String, value: Boolean) {
        // Public, unlike putString, so callers can store booleans under their own keys.
        val sp = context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * 通过存储Key得到存储值
     *
     * @param context 上下文引用
     * @param key     存储Key
     * @return 存储值
     */
    private fun getBoolean(context: Context, key: String): Boolean? {
        val sp = context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE)
        // A missing key gives null, which the typed boolean getters then replace with false.
        return if (sp.contains(key)) {
            sp.getBoolean(key, false)
        } else {
            null
        }
    }

}
