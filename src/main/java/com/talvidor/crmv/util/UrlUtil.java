/*
 * Builds server request URLs by putting Global.BASEURL, or Global.FILEURL for files, in front of a
 * path. Fixed endpoints are looked up by key in urlMap. Module endpoints are the module name plus
 * an action segment such as /insert, /list or /update, and a few modules are sent to other paths.
 * All methods are static and only read the map, which the static block fills once.
 */
package com.talvidor.crmv.util;

import com.talvidor.crmv.Global;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {
    private static String TAG = "UrlUtil";

    /**
     * Keys are request names and values are paths relative to Global.BASEURL; several keys can
     * share a path, as work and menuSupport do.
     */
    private static Map<String, String> urlMap = new HashMap<String, String>(); // 不需要根据moduleName生成的url对应关系

    static {
        urlMap.put("login", "login"); // 登陆
        urlMap.put("initModule", "model/phone"); // 登录后初始化模块信息
        urlMap.put("moduleVersion", "model/moduleVersion"); // 登录后初始化信息获取登录后模块版本号
        urlMap.put("menu", "menu/phone"); // 菜单
        urlMap.put("work", "menu/work"); // 工作管理
        urlMap.put("uploadFile", "base/uploadFile"); // 上传文件
        urlMap.put("installOrderTransfer", "installOrder/transfer"); // 安装单转交
        urlMap.put("installOrderAllocate", "installOrder/allocate"); // 安装单派单
        urlMap.put("uniqueVerify", "base/uniqueVerify"); // 唯一性验证
        urlMap.put("installAllocateDetailConfirm", "installAllocateDetail/confirm"); // 安装派工回访更新
        urlMap.put("unreadMessageNum", "notify/getUnreadNum"); //获取未读消息数
        urlMap.put("installOrderProcessingNum", "installOrder/getProcessingNum"); //获取各个安装单信息
        urlMap.put("loginout", "logout"); // 登出
        urlMap.put("modifyPassword", "employee/modifyPassword"); // 修改密码
        urlMap.put("toRead", "notify/toRead");//将未读信息设置为已读
        urlMap.put("knowledgeKindAll", "knowledgeKind/all");//获取所有知识库分类
        urlMap.put("menuWork", "menu/wbwywork");//获取外部运维工作入口
        urlMap.put("menuSupport", "menu/work");//获取售后和内部运维工作入口

        urlMap.put("mainNum", "menu/wbwyFirst"); // 获取首页各个模块的图标未处理数量
        urlMap.put("appVersion", "appVersion/newApp");//查询最新App信息
        urlMap.put("addressBook", "employee/listAddressBook");//通讯录
        urlMap.put("resetpwd","resetpwd/resetpwd" );//找回密码step1
        urlMap.put("captcha","captcha/index" );//图形验证码
        urlMap.put("getverify","smsRecord/sendVerifyCode" );//短信验证码
        urlMap.put("reseted","resetpwd/reseted" );//找回密码最后一步
        urlMap.put("mobileIsExist","resetpwd/mobileIsExist" );//寻找手机号是否存在
        urlMap.put("uniqueMobile","register/uniqueMobile" );//寻找手机号是否存在
        urlMap.put("captchaValidate","captcha/validate" );//验证码验证
        urlMap.put("chartDatas","base/statisticEmployeeSomeObjectRanking" );//首页图表数据
        urlMap.put("registerAuth","register/auth" );//注册激活
        urlMap.put("registerUniqueUserName","register/uniqueUserName" );//用户名唯一 检查
        urlMap.put("registerUniqueUserEmail","register/uniqueUserEmail" );//邮箱唯一 检查
        urlMap.put("registerUniqueUserId","register/uniqueUserId" );//身份证唯一检查
        urlMap.put("registerInit","register/init" );//企业注册
        urlMap.put("charts","userPortal/searchAvailableUserPortalForPhone" );//图表
    }

    public static String getUrl(String key) {
        // Unknown keys are not rejected and the key itself is used as the path, so
        // getUrl("foo/bar") gives BASEURL + "foo/bar", while getUrl("menu") gives BASEURL +
        // "menu/phone".
        return urlMap.containsKey(key) ? Global.BASEURL + urlMap.get(key) : Global.BASEURL + key;
    }

    /**
     * 获取添加的url
     */
    public static String getAddSubmitUrl(String module) {
        return Global.BASEURL + module + "/insert";
    }

    /**
     * 根据模块名获取列表的url
     */
    public static String getListUrl(String module) {
        // The dept module is the only one whose list uses the commonList action; every other
        // module gets module + "/list".
        if (module.equals("dept")) {
            return Global.BASEURL + module + "/commonList";
        }
        return Global.BASEURL + module + "/list";
    }

    public static String getEditSubmitUrl(String module) {
        return Global.BASEURL + module + "/update";
    }

    /**
     * Sign-on, sign-out, photo, receive, refuse and the other action builders below follow one
     * pattern: BASEURL, the module name unchanged, then a fixed action segment.
     */
    public static String getSignOnSubmitUrl(String module) {
        return Global.BASEURL + module + "/signon";
    }

    public static String getSignOutSubmitUrl(String module) {
        return Global.BASEURL + module + "/signout";
    }

    public static String getPhotoSubmitUrl(String module) {
        return Global.BASEURL + module + "/photo";
    }

    public static String getDetailListUrl(String module) {
        // Detail lists for inOutStorage are read from the outStorage path, giving BASEURL +
        // "outStorage/detailList"; other modules keep their own name.
        if (module.equals("inOutStorage")) {
            module = "outStorage";
        }
        return Global.BASEURL + module + "/detailList";
    }

    public static String getDetailSubmitUrl(String module) {
        return Global.BASEURL + module + "/detailUpdate";
    }

    public static String getDetailAddSubmitUrl(String module) {
        return Global.BASEURL + module + "/detailAdd";
    }

    /**
     * Photo lists are read from getPhoto, while uploads go to the photo action built by
     * getPhotoSubmitUrl.
     */
    public static String getPhotoListUrl(String module) {
        return Global.BASEURL + module + "/getPhoto";
    }

    public static String getDeleteSubmitUrl(String module) {
        // Every module shares one base delete endpoint, so the result is the same whatever module
        // is passed.
        return Global.BASEURL + "base/baseDelete";
    }

    public static String getFileUrl(String path) {
        // File paths are resolved against Global.FILEURL, not the API base the other builders use.
        return Global.FILEURL + path;
    }

    public static String getReceiveSubmitUrl(String module) {
        return Global.BASEURL + module + "/receive";
    }

    public static String getRefuseSubmitUrl(String module) {
        return Global.BASEURL + module + "/refuse";
    }
    //转交
    public static String getTransferSubmitUrl(String module) {
        return Global.BASEURL + module + "/transfer";
    }
    //完成
    public static String getCompleteSubmitUrl(String module) {
        return Global.BASEURL + module + "/complete";
    }
    //出发
    public static String getDepartSubmitUrl(String module) {
        return Global.BASEURL + module + "/depart";
    }
    //到达
    public static String getReachSubmitUrl(String module) {
        return Global.BASEURL + module + "/reach";
    }
}
