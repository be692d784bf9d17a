package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import cn.jpush.android.api.JPushInterface;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.AuditTaskActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.activity.WorkAttendanceActivity;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

/** Job 42: a push delivered to the receiver the manifest registers raises the badge; tapped, it opens its screen by module. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = MineSession.start("admin@example.com");
    }

    @After
    public void stop() {
        server.stop();
    }

    private void push(String action, String extras) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_EXTRA, extras));
        ShadowLooper.idleMainLooper();
    }

    private Intent tapped(String extras) {
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, extras);
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private void appIsRunning() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void loginRegistersAliasAndDeliveredPushesCountOnTheBadge() {
        assertEquals("crm_1", JPushInterface.alias);
        assertEquals(Collections.singleton("sales"), JPushInterface.tags); // "bad tag!" is not a valid tag
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"moduleId\":\"customer\",\"objectId\":\"3\",\"id\":\"41\"}");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"moduleId\":\"my_task_wf\",\"objectId\":\"51\"}");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"moduleId\":\"bulletin\",\"objectId\":\"61\"}");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"moduleId\":\"attendance\"}");
        assertEquals(2, app.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", 0));
    }

    @Test
    public void tappedPushOpensAttendanceBulletinRecordOrTask() throws Exception {
        appIsRunning();
        assertEquals(AttendenceActivity.class.getName(), tapped("{\"moduleId\":\"attendance\"}").getComponent().getClassName());
        assertEquals(WorkAttendanceActivity.class.getName(), tapped("{\"moduleId\":\"atdModel\"}").getComponent().getClassName());

        Intent bulletin = tapped("{\"moduleId\":\"bulletin\",\"objectId\":\"61\"}");
        assertEquals("bulletinReadersMView", bulletin.getStringExtra("VIEW_ID"));
        assertEquals("71", new JSONObject(bulletin.getStringExtra("FORM_VALUES")).getString("id"));

        Intent record = tapped("{\"moduleId\":\"customer\",\"objectId\":\"3\",\"id\":\"41\"}");
        assertEquals(FormActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("customerMView", record.getStringExtra("VIEW_ID"));
        assertEquals("嘉禾连锁超市", new JSONObject(record.getStringExtra("FORM_VALUES")).getString("name"));

        Intent task = tapped("{\"moduleId\":\"my_task_wf\",\"objectId\":\"51\"}");
        assertEquals(LaunchActivity.class.getName(), task.getComponent().getClassName());
    }

    @Test
    public void taskPushTappedWhileClosedOpensTheTaskAfterStart() {
        Intent launch = tapped("{\"moduleId\":\"my_task_wf\",\"objectId\":\"51\"}");
        assertTrue(launch.hasExtra("jpush_message"));
        LaunchActivity start = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        Intent[] main = new Intent[1];
        Wait.until(() -> (main[0] = shadowOf(start).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals("audit", main[0].getStringExtra("TYPE"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        Intent[] audit = new Intent[1];
        Wait.until(() -> {
            Intent i = shadowOf(home).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(AuditTaskActivity.class.getName())) audit[0] = i;
            return audit[0] != null;
        });
        assertEquals("51", audit[0].getStringExtra("MY_TASK_WF_TASK_ID"));
    }
}
