/*
 * Broadcast receiver whose onReceive accepts an intent and does nothing with it. Its private
 * helpers repeat the notification handling of JpXReceiver: sound and vibration for arriving
 * notifications, and routing of opened notifications by the "moduleId" field of their JSON extras.
 * Routing first brings a running task of this app to the front, or else starts LaunchActivity with
 * the extras. Unlike JpXReceiver, an empty module id has no branch of its own and falls through to
 * the record form.
 */
package com.talvidor.crmv.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.WorkAttendanceActivity;
import com.talvidor.crmv.dataModels.ModuleModel;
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

public class JpushReceiver  extends BroadcastReceiver{
    /**
     * Same tag value as JpXReceiver, so both receivers log under one name.
     */
    public static final String TAG = "JpushReceiver";
    /**
     * The body is empty, so a received broadcast has no effect.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
    }

    /**
     * Null extras produce no sound or vibration. For "atdModel", the account's voice setting
     * decides the attendance sound and its vibration setting decides the vibration, each on its
     * own. Other modules get the normal sound plus vibration only when the forced-notice
     * preference is set.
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
        // Scans up to 100 running tasks for the first whose top activity is in this package,
        // brings it forward, routes once and returns, so the cold-start launch below does not also
        // run.
        ActivityManager manager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        for (ActivityManager.RunningTaskInfo info:manager.getRunningTasks(100)){
            if (info.topActivity.getPackageName().equals(context.getPackageName()) ){
                manager.moveTaskToFront(info.id, 0);
                String moduleId = JSONHelper.INSTANCE.parseString(extraJson, "moduleId");
                // attendance, atdModel and bulletin each open their own screen, and my_task_wf
                // hands the extras JSON to LaunchActivity under "jpush_message". Anything else,
                // including an empty id, goes to openNotifyMessage.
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
                    Intent intent = new Intent(context, LaunchActivity.class);
                    intent.putExtra("jpush_message", extraJson.toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }else {
                    openNotifyMessage(context, extraJson);
                }
                return;
            }
        }

        // Reached only when no task of this app is running; LaunchActivity gets the whole extras
        // JSON.
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.putExtra("jpush_message", extraJson.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void receiveWorkAttendance(Context context, int resId){
        // The completion listener releases the player once the sound ends, so each notification
        // frees its own MediaPlayer.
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
        final String objectId = JSONHelper.INSTANCE.parseString(extraJson, "objectId");
        // Three asynchronous steps run in order: module metadata for bulletin_readers, then a
        // background POST of bulletin=objectId to the bulletinReaders URL, then opening the form.
        ModuleHelper.INSTANCE.getModule(context, "bulletin_readers", new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(ModuleModel moduleModel) {
                String url = UrlHelper.INSTANCE.getRecordUrl("bulletinReaders", "");
                Map<String, String> params = new HashMap<>();
                params.put("bulletin", objectId);
                HttpRequestHelper.INSTANCE.requestOfBgThreadPost(url, params, new Function2<Boolean, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Boolean isSuccess, JSONObject data) {
                        JSONArray array = JSONHelper.INSTANCE.parseJSONArray(data, "data");
                        // The first element of the response's "data" array becomes the form
                        // values; when it is missing or not an object, an empty object is used so
                        // the form still opens.
                        JSONObject jsonObj = array.optJSONObject(0);
                        if (jsonObj==null){
                            jsonObj = new JSONObject();
                        }
                        Intent intent = new Intent(context, FormActivity.class);
                        intent.putExtra("MODULE_ID", "bulletin_readers");
                        intent.putExtra("VIEW_ID", "bulletinReadersMView");
                        intent.putExtra("FORM_VALUES", jsonObj.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // The reader record's id is marked read, and the callback's result is
                        // ignored.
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
        final String moduleId = JSONHelper.INSTANCE.parseString(extraJson, "moduleId");
        // VIEW_ID is this converted id plus "MView"; if it returned "abc", the view would be
        // "abcMView".
        final String module = ModuleHelper.INSTANCE.getSmallHumpModuleId(moduleId);
        final String objectId = JSONHelper.INSTANCE.parseString(extraJson, "objectId");
        final String id = JSONHelper.INSTANCE.parseString(extraJson, "id");
        ModuleHelper.INSTANCE.getModule(context, moduleId, new Function1<ModuleModel, Unit>() {
            @Override
            public Unit invoke(ModuleModel moduleModel) {
                // The record named by objectId is loaded after the module metadata, and its JSON
                // fills the form.
                StoreHelper.INSTANCE.loadDataById(moduleId, objectId, new Function2<Boolean, JSONObject, Unit>() {
                    @Override
                    public Unit invoke(Boolean aBoolean, JSONObject jsonObject) {
                        Intent intent = new Intent(context, FormActivity.class);
                        intent.putExtra("MODULE_ID", moduleId);
                        intent.putExtra("VIEW_ID", module+"MView");
                        intent.putExtra("FORM_VALUES", jsonObject.toString());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // notifyToRead takes a list, so the notification's own id is sent as a
                        // single entry; the result is ignored.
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
