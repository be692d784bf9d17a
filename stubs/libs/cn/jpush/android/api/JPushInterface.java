// Stand-in for the JPush SDK's JPushInterface: no push service here. It keeps what is set (alias, tags,
// notification builders) and never delivers anything by itself.
package cn.jpush.android.api;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";

    /** What the app has set, kept on this machine only. */
    public static boolean debugMode, initialized;
    public static String alias = "";
    public static final Set<String> tags = new LinkedHashSet<>();
    public static final Map<Integer, BasicPushNotificationBuilder> builders = new TreeMap<>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static void setPushNotificationBuilder(Integer id, BasicPushNotificationBuilder builder) {
        builders.put(id, builder);
    }

    public static void setAlias(Context context, int sequence, String a) {
        alias = a == null ? "" : a;
    }

    public static void cleanTags(Context context, int sequence) {
        tags.clear();
    }

    public static void setTags(Context context, int sequence, Set<String> t) {
        tags.clear();
        if (t != null) tags.addAll(t);
    }

    public static void setAliasAndTags(Context context, String a, Set<String> t) {
        setAlias(context, 0, a);
        setTags(context, 0, t);
    }

    /** Keeps the tags made only of letters, digits, _ - @ # and CJK characters, at most 40 bytes. */
    public static Set<String> filterValidTags(Set<String> t) {
        if (t == null) return null;
        Set<String> r = new LinkedHashSet<>();
        for (String s : t)
            if (s != null && s.matches("[\\w@#\\-\\u4e00-\\u9fa5]+") && s.getBytes().length <= 40) r.add(s);
        return r;
    }
}
