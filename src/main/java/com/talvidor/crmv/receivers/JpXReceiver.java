/*
 * Handles push events from the JPush receiver API. An arriving notification raises a persisted
 * app-icon badge count. An opened notification is routed by the "moduleId" field of its JSON
 * extras to an attendance screen, a bulletin reader form, a record form or the launch screen.
 * Before routing, the code looks for a running task of this app and brings it forward; if there is
 * none, it starts LaunchActivity and hands over the whole extras JSON. Several routes chain
 * asynchronous helpers: they fetch module metadata, then record data, then open FormActivity and
 * mark the item read.
 */
package com.talvidor.crmv.receivers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.util.Log;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.WorkAttendanceActivity;
import com.talvidor.crmv.dataModels.ModuleModel;
import com.talvidor.crmv.helper.BadgerManager;
import com.talvidor.crmv.helper.DeviceHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.JSONHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.NotifyHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.StoreHelper;
import com.talvidor.crmv.helper.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONObject;

public class JpXReceiver extends JPushMessageReceiver {
    /**
     * Log tag with the same value as JpushReceiver's, so entries from both receivers appear under
     * one name.
     */
    public static final String TAG = "JpushReceiver";

    /**
     * The connection, registration, alias and custom-message callbacks only defer to the base
     * class and log; they keep no state.
     */
    @Override
    public void onConnected(Context context, boolean isConnected) {
        super.onConnected(context, isConnected);
        Log.e(TAG, "onConnected");
    }

    @Override
    public void onRegister(Context context, String s) {
        super.onRegister(context, s);
        Log.e(TAG, "onRegister");
    }

    @Override
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage);
        Log.e(TAG, "onAliasOperatorResult");
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        super.onNotifyMessageArrived(context, message);
        Log.e(TAG, "onNotifyMessageArrived");
        // Extras arrive as a JSON string; when the string is missing, extraJson stays null and the
        // module id is read from that null object.
        String extra = message.notificationExtras;
        JSONObject extraJson = extra!=null? JSONHelper.INSTANCE.toJSONObject(extra):null;
        String moduleId = JSONHelper.INSTANCE.parseString(extraJson, "moduleId");
        // Attendance, work attendance and bulletin notifications leave the badge untouched; every
        // other module id increments it.
        if (!(moduleId.equals("attendance") || moduleId.equals("atdModel") || moduleId.equals("bulletin"))){
            if(moduleId.equals("my_task_wf")){
                // The count lives in the private preferences file "GG_BadgerNum" under "BagerNum"
                // and defaults to 0, so it outlasts the process. With a stored 3, the badge is set
                // to 4 and 4 is written back.
                int badgersum = context.getSharedPreferences("GG_BadgerNum",context.MODE_PRIVATE).getInt("BagerNum",0);
                BadgerManager.setBadgeNum(context,badgersum+1);
                SharedPreferences.Editor editor= context.getSharedPreferences("GG_BadgerNum",context.MODE_PRIVATE).edit();
                editor.putInt("BagerNum",badgersum+1);
                // commit writes the new count to storage before returning.
                editor.commit();

            }else{
                // Same read, increment and persist steps as the task branch, applied to all
                // remaining module ids.
                int badgersum = context.getSharedPreferences("GG_BadgerNum",context.MODE_PRIVATE).getInt("BagerNum",0);
                BadgerManager.setBadgeNum(context,badgersum+1);
                SharedPreferences.Editor editor= context.getSharedPreferences("GG_BadgerNum",context.MODE_PRIVATE).edit();
                editor.putInt("BagerNum",badgersum+1);
                editor.commit();
            }
        }
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        super.onNotifyMessageOpened(context, message);
        Log.e(TAG, "onNotifyMessageOpened");
        String msg = message.notificationContent;
        String extra = message.notificationExtras;
        // Null extras make processOpenedNotification return at once without opening anything.
        JSONObject extraJson = extra!=null? JSONHelper.INSTANCE.toJSONObject(extra):null;
        processOpenedNotification(context, extraJson);

    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        super.onMessage(context, customMessage);
        Log.e(TAG, "onMessage");
    }

    /**
     * Plays a sound and/or vibrates for an arriving notification. Work-attendance notifications
     * follow the account's voice and vibration settings, each on its own; any other module gets
     * both only when the forced-notice preference is on.
     */
    private void processReceivedNotification(Context context, JSONObject extraJson){
        if (extraJson == null){
            return;
        }
        String moduleId = JSONHelper.INSTANCE.parseString(extraJson, "moduleId");
        if ("atdModel".equals(moduleId)){
            if (LoginHelper.INSTANCE.getAccountModel().getAtdVoice()) {
                receiveWorkAttendance(context, R.raw.work_attendance_notify);
            }
            if (LoginHelper.INSTANCE.getAccountModel().getAtdShock()) {
                DeviceHelper.INSTANCE.startVibrator(context);
            }
        }else if (SharedPreferencesHelper.INSTANCE.getForceNotice(context)){
            receiveWorkAttendance(context, R.raw.normal_notify);
            DeviceHelper.INSTANCE.startVibrator(context);
        }
    }

    private void processOpenedNotification(Context context, JSONObject extraJson){
        if (extraJson == null){
            return;
        }
        // Looks through up to 100 running tasks for one whose top activity belongs to this app's
        // package, and brings the first match to the foreground so the routed screen opens over
        // the existing session.
        ActivityManager manager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        for (ActivityManager.RunningTaskInfo info:manager.getRunningTasks(100)){
            if (info.topActivity.getPackageName().equals(context.getPackageName()) ){
                manager.moveTaskToFront(info.id, 0);
                String moduleId = JSONHelper.INSTANCE.parseString(extraJson, "moduleId");
                // Routing by module id: attendance opens AttendenceActivity, atdModel the work
                // attendance screen, bulletin the reader form, and my_task_wf or an empty id the
                // launch screen. Any other id opens the record form built by openNotifyMessage.
                if(moduleId.equals("attendance")){
                    Intent intent = new Intent(context, AttendenceActivity.class);
                    // The receiver's context is not an Activity, so Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else if (moduleId.equals("atdModel")){
                    openWorkAttendance(context);
                }else if (moduleId.equals("bulletin")){
                    openBulletinReaders(context, extraJson);
                }else if(moduleId.equals("my_task_wf")){
                    // The task payload reaches LaunchActivity as the extras JSON string under
                    // "jpush_message"; the empty-id case below starts it with no payload.
                    Intent intent = new Intent(context, LaunchActivity.class);
                    intent.putExtra("jpush_message", extraJson.toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else
                    if(moduleId.equals("")){
                    Intent intent = new Intent(context, LaunchActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else {
                    openNotifyMessage(context, extraJson);
                }
                // Return after the first matching task so the cold-start launch below is skipped.
                return;
            }
        }

        // No task of this app is running, so the app starts through LaunchActivity and receives
        // the full extras JSON to handle once it is up.
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra("jpush_message", extraJson.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Plays a raw sound resource once; the completion listener releases the player, so each call
     * frees its own MediaPlayer after playback.
     */
    private void receiveWorkAttendance(Context context, int resId){
        MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }

    private void openWorkAttendance(Context context){
        Intent intent = new Intent(context, WorkAttendanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openBulletinReaders(final Context context, JSONObject extraJson){
        // Bulletin id from the notification, held final so the nested callbacks can use it.
        final String objectId = JSONHelper.INSTANCE.parseString(extraJson, "objectId");
        // Module metadata for bulletin_readers is fetched first; the reader lookup starts only
        // inside its callback.
        ModuleHelper.INSTANCE.getModule(context, "bulletin_readers", new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(ModuleModel moduleModel) {
                // Posts bulletin=objectId to the bulletinReaders record URL on a background
                // thread, then reads the first entry of the response's "data" array.
                String url = UrlHelper.INSTANCE.getRecordUrl("bulletinReaders", "");
                Map<String, String> params = new HashMap<>();
                params.put("bulletin", objectId);
                HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, params, new Function2<Boolean, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Boolean isSuccess, JSONObject data) {
                        JSONArray array = JSONHelper.INSTANCE.parseJSONArray(data, "data");
                        JSONObject jsonObj = array.optJSONObject(0);
                        // optJSONObject returns null for an empty array or a non-object first
                        // entry; the empty object used then lets the form still open, with no
                        // prefilled values.
                        if (jsonObj==null){
                            jsonObj = new JSONObject();
                        }
                        Intent intent = new Intent(context, FormActivity.class);
                        intent.putExtra("MODULE_ID", "bulletin_readers");
                        intent.putExtra("VIEW_ID", "bulletinReadersMView");
                        intent.putExtra("FORM_VALUES", jsonObj.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // The reader record's own id, not the bulletin id, is marked read, and the
                        // completion result is ignored.
                        String readerId = JSONHelper.INSTANCE.parseString(jsonObj, "id");
                        NotifyHelper.INSTANCE.bulletinToRead(readerId, new Function1<Boolean, Unit>() {
                            @Override
                            public Unit invoke(Boolean aBoolean) {
                                return null;
                            }
                        });
                        return null;
                    }
                });
                return null;
            }
        });
    }

    private void openNotifyMessage(final Context context, JSONObject extraJson){
        // Reads the module id, the id of the record to show and the notification's own id from the
        // extras, held final so the callbacks can use them.
        final String moduleId = JSONHelper.INSTANCE.parseString(extraJson, "moduleId");
        // The view id is this converted module id with "MView" appended; for a result "abc", the
        // form opens view "abcMView".
        final String module = ModuleHelper.INSTANCE.getSmallHumpModuleId(moduleId);
        final String objectId = JSONHelper.INSTANCE.parseString(extraJson, "objectId");
        final String id = JSONHelper.INSTANCE.parseString(extraJson, "id");
        ModuleHelper.INSTANCE.getModule(context, moduleId, new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(ModuleModel moduleModel) {
                // Once module metadata is loaded, the record is fetched by module and object id,
                // and its JSON becomes the form's initial values.
                StoreHelper.INSTANCE.loadDataById(moduleId, objectId, new Function2<Boolean, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Boolean aBoolean, JSONObject jsonObject) {
                        Intent intent = new Intent(context, FormActivity.class);
                        intent.putExtra("MODULE_ID", moduleId);
                        intent.putExtra("VIEW_ID", module+"MView");
                        intent.putExtra("FORM_VALUES", jsonObject.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // notifyToRead takes a list, so the notification id is wrapped as a single
                        // entry; its result is ignored.
                        ArrayList<String> ids = new ArrayList<>();
                        ids.add(id);
                        NotifyHelper.INSTANCE.notifyToRead(ids, new Function1<Boolean, Unit>() {
                            @Override
                            public Unit invoke(Boolean aBoolean) {
                                return null;
                            }
                        });
                        return null;
                    }
                });
                return null;
            }
        });
    }
}
