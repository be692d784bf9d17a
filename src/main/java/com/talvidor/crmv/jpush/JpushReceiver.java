/*
 * Handles JPush notification taps: if a running task's top activity belongs to this app, it brings
 * that task forward and opens the screen the notification names; otherwise it starts
 * LaunchActivity with the extras string. processNotification reads moduleId from the extras JSON:
 * "attendance" opens AttendenceActivity, and any other module ModuleUtil knows opens a read-only
 * FormActivity for objectId. Other broadcast actions are ignored.
 */
package com.talvidor.crmv.jpush;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.util.ModuleUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JpushReceiver extends BroadcastReceiver {
    public static final String TAG = "JpushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            System.out.println("[MyReceiver] 用户点击打开了通知");
            boolean isBack = false;
            ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Up to 100 running tasks are inspected, and only each task's top activity is compared
            // with this package.
            List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);

            // 应用已在运行时切回前台并直接处理通知
            for (ActivityManager.RunningTaskInfo rti : taskList) {
                if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                    mAm.moveTaskToFront(rti.id, 0);
                    isBack = true;
                    processNotification(context, bundle);
                    break;
                }
            }

            // With no matching task, the raw extras JSON goes to LaunchActivity under
            // jpush_message; NEW_TASK is needed to start an activity from a receiver's context.
            if (!isBack) {
                // 默认启动即是主界面
                Intent i = new Intent(context, LaunchActivity.class);
                i.putExtra("jpush_message", bundle
                        .getString(JPushInterface.EXTRA_EXTRA));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }


        }
    }

    private void processNotification(Context context, Bundle bundle) {
        try {
            JSONObject obj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
            // getString throws JSONException when moduleId is missing, and the notification is
            // then only printed.
            if (obj.getString("moduleId").equals("attendance")) {
                Intent intent = new Intent(context, AttendenceActivity.class);
                intent.putExtra("title", "考勤");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                // Other moduleIds are mapped through ModuleUtil, and the form's viewId is the
                // mapped name followed by "MView".
                String module = ModuleUtil.transformModule(obj.getString("moduleId"));
                JSONObject data = new JSONObject();
                data.put("id", obj.getLong("objectId"));
                if (obj.has("dataCode")) {
                    data.put("dataCode", obj.getString("dataCode"));
                }
                // A module ModuleUtil does not know opens nothing.
                if (ModuleUtil.hasModule(module)) {
                    Intent intent = new Intent(context, FormActivity.class);
                    intent.putExtra("module", module);
                    intent.putExtra("viewId", module + "MView");
                    intent.putExtra("readOnly", true);
                    intent.putExtra("data", data.toString());
                    intent.putExtra("refresh", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
