/*
 * Shared string constants: item and message-attribute keys, an account-removed marker, and the
 * addresses of the demo cloud, version list, login and test-platform login endpoints.
 */
package com.talvidor.crmv.common;

public class Constant {
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String GROUP_USERNAME = "item_groups";
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
    //帐号被移除
    public static final String ACCOUNT_REMOVED = "account_removed";


    //demo版本cloud地址
    public static final String DEMO_URL = "http://cloud.sample-host.example/";

    //demo版本version地址
    public static final String DEMO_VERSION = "http://demo.sample-crm.example/loginMatch/phoneList";

    //demo版本登录url地址
    public static final String DEMO_LOGIN_URL = "http://demo.sample-crm.example/user/login";

    /**
     * Same host as the demo login address, but pointing to the test-platform login path.
     */
    public static final String DEMO_VERSION_URL = "http://demo.sample-crm.example/user/loginTestPlatform";
}
