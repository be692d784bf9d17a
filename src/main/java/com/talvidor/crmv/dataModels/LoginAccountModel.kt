/*
 * Holds the signed-in account as read from a login response, with every field taken from its
 * nested "data" object. All values are read once, when the object is constructed. Later edits to
 * that JSON are not reflected in the fields. The gesture and attendance-reminder settings have
 * private setters, so they change only through the update methods, and those methods only assign
 * the in-memory field. A few other properties are public vars that callers can overwrite directly.
 */
package com.talvidor.crmv.dataModels

import com.talvidor.crmv.extents.parseBoolean
import com.talvidor.crmv.extents.parseInt
import com.talvidor.crmv.extents.parseJSONArray
import com.talvidor.crmv.extents.parseJSONObject
import com.talvidor.crmv.extents.parseString
import com.talvidor.crmv.extents.toStringList
import org.json.JSONObject

class LoginAccountModel(data: JSONObject) {

    /**
     * This must stay declared before every other property. Kotlin runs initializers in declaration
     * order, so any property declared above it would read account before it is assigned.
     */
    var account: JSONObject = data.parseJSONObject("data")

    /* 主键 */
    val id: Int = account.parseInt("id")
    /* 名称 */
    val name: String = account.parseString("name")
    /* 用户名 */
    val userId: String = account.parseString("userId")
    //用户名称
    val userName: String = account.parseString( "userName")
    // 员工
    val employeeEncode: String = account.parseString("employeeEncode")
    //部门
    val deptEncode: String = account.parseString("deptEncode")
    /*极光推送Alias*/
    val jpushAlias: String = account.parseString("jpushAlias")
    /*极光推送Tag列表*/
    val jpushTags: List<String> = account.parseJSONArray("jpushTag").toStringList()
    /**
     * These are read from lowercase keys such as "qxuid" and "qxpwd", which differ from the
     * property names.
     */
    val qxUid: String =  account.parseString("qxuid")
    val qxPwd: String = account.parseString("qxpwd")
    val sipAddress: String = account.parseString("sipAddress")
    val exten: String =  account.parseString("exten")
    val extenPwd: String = account.parseString("extenPwd")
    val callprefix: String = account.parseString("callprefix")

    /**
     * This is a public var, so callers can replace the token after construction.
     */
    var authToken: String = account.parseString("authToken")

    var isGesture: Boolean = account.parseBoolean("isGesture")
        private set

    val isDeleteAlert: Boolean = account.parseBoolean("isDeleteAlert")

    var gesturePaw: String = account.parseString("gesture")
        private set

    /**
     * This is not read from the JSON. It starts empty and is filled only by callers assigning it.
     */
    var offLineModuleIdArr: List<String> = listOf()

    val gestureUnlockInterval: Int = account.parseInt("gestureInterval")

    val fileUrl: String = account.parseString( "fileUrl.HTTP_FILE_URL")

    val localFileUrl: String = account.parseString("fileUrl.LOCAL_HTTP_FILE_URL")

    val isCustomerPriceAdvance: Boolean = account.parseBoolean("isCustomerPriceAdvance")

    /**
     * This is read from the key "isAutoWatermark" and is publicly writable, so callers can
     * override the server value.
     */
    var isShuiYin: Boolean = account.parseBoolean("isAutoWatermark")

    val isOffline: Boolean = account.parseBoolean("isOffline")

    val isLocus: Boolean = account.parseBoolean("isLocus")

    // 需要轨迹
    val needLocus: Boolean = account.parseBoolean("needLocus")

    // 轨迹开始时间
    val locusStartTime: String = account.parseString("locusStartTime")

    // 轨迹结束时间
    val locusEndTime: String = account.parseString("locusEndTime")

    // 打卡轨迹采集频率
    val frequency: Int = account.parseInt("frequency")

    // 标准机修打卡
    val isStandardRepair: Boolean = account.parseBoolean("isStandardRepair")

    // 开启下班打卡提醒
    var atdRemind: Boolean = account.parseBoolean("atdRemind")
        private set

    // 语音播报提示
    var atdVoice: Boolean = account.parseBoolean("atdVoice")
        private set

    // 震动提示
    var atdShock: Boolean = account.parseBoolean("atdShock")
        private set

    // 签到时间提前多少分钟提醒
    var atdSignInAdvMinute = account.parseInt("atdSignInAdvMinute")
        private set

    // 签退时间提前多少分钟提醒
    var atdSignOutAdvMinute = account.parseInt("atdSignOutAdvMinute")
        private set

    // 是否开启第三方通话
    val enableVirtualNumber: Boolean = account.parseBoolean("enableVirtualNumber")

    // 上下班打卡
    val attendanceModel: JSONObject = account.parseJSONObject("attendanceModel")

    val firstLogin: Boolean = account.parseBoolean("firstLogin")

    // "关于我们"
    val appAboutUs: String = account.parseString("app_about_us")

    // 是否接收群里消息
    val notifyGroup: Boolean = account.parseBoolean("notifyGroup")

    /*部门id */
    val deptId: Int = account.parseInt("deptId")

    /*部门名称 */
    val deptName: String = account.parseString("deptName")

    /*branchId*/
    val branchId: Int =  account.parseInt("branchId")

    /*branchName*/
    val branchName: String = account.parseString("branchName")

    /*审批-是否需要说明*/
    val applyNeedNote: Boolean = account.parseBoolean("applyNeedNote")

    /*工作台-自动加载上次浏览页面*/
    val workBenchAutoLoad: Boolean = account.parseBoolean("workBenchAutoLoad")

    // 是否禁用数据导出和打印操作
    val isForbiddenPreviewExport: Boolean = account.parseBoolean("isForbiddenPreviewExport")

    // 修改是否手势解锁 isGesture
    fun updateIsGesture(isGesture: Boolean) {
        // Each update method only assigns its field on this instance, and the JSON it was built
        // from is left unchanged.
        this.isGesture = isGesture
    }

    // 修改手势密码
    fun updateGesturePaw(password: String) {
        this.gesturePaw = password
    }

    // 修改开启下班打卡提醒 atdRemind
    fun updateAtdRemind(atdRemind: Boolean) {
        this.atdRemind = atdRemind
    }

    // 修改语音播报提示 atdVoice
    fun updateAtdVoice(atdVoice: Boolean) {
        this.atdVoice = atdVoice
    }

    // 修改震动提示 atdShock
    fun updateAtdShock(atdShock: Boolean) {
        this.atdShock = atdShock
    }

    // 修改签到时间提前多少分钟提醒 atdSignInAdvMinute
    fun updateAtdSignInAdvMinute(minute: Int) {
        this.atdSignInAdvMinute = minute
    }

    // 修改签退时间提前多少分钟提醒 atdSignOutAdvMinute
    fun updateAtdSignOutAdvMinute(minute: Int) {
        this.atdSignOutAdvMinute = minute
    }

}
