/*
 * Receives JPush broadcasts: registration, custom messages and notification arrivals are only
 * logged, and a notification tap opens the record it refers to. processNotification parses the
 * extras JSON, maps moduleId through ModuleUtil and, for a known module, starts a read-only
 * FormActivity with objectId and an optional dataCode. Unlike JpushReceiver it starts the form
 * directly, without checking for a running task and without an attendance case.
 */
package com.talvidor.crmv.jpush;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.util.ModuleUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MainJpushReceiver extends BroadcastReceiver {
    public static final String TAG = "MainJpushReceiver";

    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The notification service is fetched on the first broadcast this instance receives and
        // kept for later ones.
        if (nm == null) {
            nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle bundle = intent.getExtras();

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            Log.d(TAG, "JPush用户注册成功");
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent
                .getAction())) {
            Log.d(TAG, "接受到推送下来的自定义消息");

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
                .getAction())) {
            Log.d(TAG, "接受到推送下来的通知");
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent
                .getAction())) {
            Log.d(TAG, "用户点击打开了通知");
            processNotification(context, bundle);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    private void processNotification(Context context, Bundle bundle) {
        try {
            // The extras must be a JSON object with moduleId and an objectId readable as a long;
            // invalid JSON or a missing field is printed and nothing opens.
            JSONObject obj = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
            String module = ModuleUtil.transformModule(obj.getString("moduleId"));
            JSONObject data = new JSONObject();
            data.put("id", obj.getLong("objectId"));
            if (obj.has("dataCode")) {
                data.put("dataCode", obj.getString("dataCode"));
            }
            if (ModuleUtil.hasModule(module)) {
                Intent intent = new Intent(context, FormActivity.class);
                intent.putExtra("module", module);
                intent.putExtra("viewId", module + "MView");
                intent.putExtra("readOnly", true);
                // data carries id and, when present, dataCode, passed to FormActivity as one JSON
                // string.
                intent.putExtra("data", data.toString());
                intent.putExtra("refresh", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
