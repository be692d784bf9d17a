/*
 * Sets up the process when the app starts: it initializes the xUtils framework and the local
 * SQLite tables, restores a saved server address into UrlHelper, and attaches an ANR watchdog that
 * reports to a CrashHandler. It also registers lifecycle callbacks that count started activities
 * in appCount. When the count falls to zero, the app records the time, sets isRunInBackground and
 * shows a warning toast. The next activity start while that flag is set goes through
 * backForeground, and gestureUnlockEvent then decides whether to put the gesture-password screen
 * in front. The static instance is assigned inside onCreate, so getInstance returns null before
 * that point.
 */
package com.talvidor.crmv;

import android.app.Activity;
import android.app.Application;
import android.app.LauncherActivity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.view.Gravity;
import android.widget.Toast;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.SDKInitializer;
import com.github.anrwatchdog.ANRWatchDog;
import com.talvidor.crmv.activity.DemoActivity;
import com.talvidor.crmv.activity.ExperienceLoginActivity;
import com.talvidor.crmv.activity.GesturePasswordActivity;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.LoginCompanyListActivity;
import com.talvidor.crmv.activity.SettingServerActivity;
import com.talvidor.crmv.handlers.CrashHandler;
import com.talvidor.crmv.helper.ExternalStorageHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.SQLiteHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.listener.QXConnectionListener;

import java.util.Date;

import org.xutils.x;

/**
 * 程序入口application
 */
public class WbwyApp extends MultiDexApplication {
    /**
     * Public switch read only by enterBackground. When it is true, the warning toast is skipped,
     * but the background flag and timestamp are still recorded.
     */
    public Boolean isZHLD = false;

    /**
     * Set by enterBackground and cleared by backForeground. It lets onActivityStarted tell a
     * return from the background apart from an ordinary screen change.
     */
    private Boolean isRunInBackground = false;
    /**
     * Time the last activity stopped. It stays null until the app has gone to the background once,
     * and gestureUnlockEvent returns early in that case.
     */
    private Date enterBackgroundDate;

    private static WbwyApp instance;
    /**
     * Number of activities between onStart and onStop. Android starts the new activity before it
     * stops the old one, so moving from screen A to screen B goes 1 → 2 → 1 and never passes
     * through zero.
     */
    private int appCount = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other init calls so that getInstance is already non-null for
        // anything they trigger.
        instance = this;

        initUtil();
        initOhter();
        // Overrides UrlHelper only when a server address was saved earlier; otherwise UrlHelper
        // keeps whatever address it already holds.
        if (SharedPreferencesHelper.INSTANCE.getServiceAddress(getApplicationContext()) != null) {
            UrlHelper.INSTANCE.setServiceAddress(SharedPreferencesHelper.INSTANCE.getServiceAddress(getApplicationContext()));
        }

        initCrashHandler(getApplicationContext());
        initBackgroundCallBack();
    }


    public void initbaiDu() {
        SDKInitializer.initialize(getApplicationContext());
    }

    public void initUtil() {
        // Must run before any xUtils view injection or x.app() call in the activities.
        x.Ext.init(this);
        x.Ext.setDebug(false);
    }

    public static QXConnectionListener mQXConnectionListener;

    public void initEM() {
    }

    public void initJPush() {
        // Debug mode is set before init so it applies to the init call as well.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);

        builder.statusBarDrawable = R.drawable.jpush_notification_icon;
        // Builder id 1 sets only the status-bar icon. Id 2 below also turns on the default
        // notification lights. A push chooses its style by one of these ids.
        JPushInterface.setPushNotificationBuilder(1, builder);

        // 提醒方式：指示灯
        BasicPushNotificationBuilder dayBuilder = new BasicPushNotificationBuilder(
                this);
        dayBuilder.statusBarDrawable = R.drawable.jpush_notification_icon;
        dayBuilder.notificationDefaults = Notification.DEFAULT_LIGHTS;
        JPushInterface.setPushNotificationBuilder(2, dayBuilder);

    }

    public void initOhter() {
        initSQLiteHelper(getApplicationContext());
    }


    private void initSQLiteHelper(Context context) {
        SQLiteHelper.INSTANCE.initCreateTable(context);
    }

    private void initCrashHandler(Context context) {
        // The CrashHandler gets the application context and a crash directory from
        // ExternalStorageHelper. Here it is wired up as the ANR listener.
        CrashHandler crashHandler = new CrashHandler(context, ExternalStorageHelper.INSTANCE.createCrashPath(context));

        ANRWatchDog anrWatchDog = new ANRWatchDog();
        // The watchdog thread starts before its listener is attached on the next line.
        anrWatchDog.start();
        anrWatchDog.setANRListener(crashHandler);
        // Passing true makes the watchdog report ANRs even while a debugger is attached.
        anrWatchDog.setIgnoreDebugger(true);
    }

    private void initBackgroundCallBack() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The count is raised before the flag is checked, so the activity that brings the
                // app back is already counted.
                appCount++;
                if (isRunInBackground) {
                    backForeground(activity);
                }

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                // Only the stop of the last started activity counts as going to the background.
                if (appCount == 0) {
                    enterBackground(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private void backForeground(Activity activity) {
        // The flag is cleared before the unlock check. Starting GesturePasswordActivity then
        // raises the count without running this path a second time.
        isRunInBackground = false;
        gestureUnlockEvent(activity);
    }

    public boolean getIsRunBack() {
        return isRunInBackground;
    }

    private void enterBackground(Activity activity) {
        isRunInBackground = true;
        // Becomes the starting point of the unlock interval in gestureUnlockEvent.
        enterBackgroundDate = new Date();
        if (isZHLD)
            return;
        Toast toast = Toast.makeText(activity, getResources().getString(R.string.app_name) + "已进入后台，请注意防范信息泄露！", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void gestureUnlockEvent(Activity activity) {
        // Nothing happens unless gesture lock is enabled and a gesture pattern has been saved.
        if (!LoginHelper.INSTANCE.getAccountModel().isGesture() || LoginHelper.INSTANCE.getAccountModel().getGesturePaw().isEmpty())
            return;

        if (this.enterBackgroundDate == null)
            return;

        // The interval is in seconds, and a stored 0 means 300. Example: the app leaves at time T
        // with the interval at 0, so unlockTime is T + 300 000 ms. If the user returns after 4
        // minutes, the method returns; after 6 minutes, it continues.
        int time = LoginHelper.INSTANCE.getAccountModel().getGestureUnlockInterval();
        if (time == 0) {
            time = 300;
        }
        Date unlockTime = new Date(this.enterBackgroundDate.getTime() + time * 1000);
        Date nowdate = new Date();

        if (unlockTime.getTime() > nowdate.getTime())
            return;

        // The lock screen is not pushed over these login, server-setting, demo and gesture
        // screens, or over Android's LauncherActivity.
        if (activity instanceof GesturePasswordActivity ||
                activity instanceof LauncherActivity ||
                activity instanceof LoginActivity ||
                activity instanceof LoginCompanyListActivity ||
                activity instanceof SettingServerActivity ||
                activity instanceof DemoActivity ||
                activity instanceof ExperienceLoginActivity) {
            return;
        }

        Intent nIntent = new Intent(activity, GesturePasswordActivity.class);
        // Passes IS_ONLY_UNLOCK=true to GesturePasswordActivity along with the request to unlock.
        nIntent.putExtra("IS_ONLY_UNLOCK", true);
        activity.startActivity(nIntent);
    }


    public static WbwyApp getInstance() {
        return instance;
    }

}
