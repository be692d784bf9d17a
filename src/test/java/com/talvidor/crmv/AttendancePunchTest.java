package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.talvidor.crmv.activity.WorkAttendanceActivity;
import com.talvidor.crmv.activity.WorkAttendanceOperationFormActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;

/** Job 31 (atd_punch): clock-in nodes, in and outside the attendance place, supplement application and the month's statistics. */
@RunWith(RobolectricTestRunner.class)
public class AttendancePunchTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = AttendanceSignTest.startAndLogin(app, AttendanceSignTest.LAT, AttendanceSignTest.LNG);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static JSONArray nodes() {
        return AttendanceSignTest.post("base/sendMobileAtdInfo", null).optJSONObject("data").optJSONArray("nodes");
    }

    private static ListView nodeList(WorkAttendanceActivity a) {
        return a.findViewById(R.id.clock_in_view).findViewById(R.id.list_view);
    }

    /** Clocks in at the open node: its button, then the photograph panel's submit. */
    private static void clockIn(WorkAttendanceActivity a, int position) {
        ListView list = nodeList(a);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.getAdapter().getView(position, null, list).findViewById(R.id.operation_layout).performClick();
        View photo = a.findViewById(R.id.photograph_view);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.findViewById(R.id.submit_text_view).performClick();
        Wait.until(() -> photo.getVisibility() == View.GONE && nodeList(a).getAdapter().getCount() > position + 1 || position == 1 && !nodes().optJSONObject(1).optString("atdTime").isEmpty());
    }

    @Test
    public void clockInSupplementAndStatistics() throws Exception {
        JSONObject off = nodes().getJSONObject(1);
        ActivityController<WorkAttendanceActivity> c = Robolectric.buildActivity(WorkAttendanceActivity.class).setup();
        WorkAttendanceActivity a = c.get();
        clockIn(a, 0);
        JSONObject on = nodes().getJSONObject(0);
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals(1, on.getInt("atdType"));
        assertEquals(now.compareTo("09:00") > 0 ? 2 : 1, on.getInt("atdState")); // late after startTime1

        Intent form = new Intent(app, WorkAttendanceOperationFormActivity.class)
                .putExtra(WorkAttendanceOperationFormActivity.INTENT_EXTRA_SUPPLEMENT_NODES, off.toString())
                .putExtra(WorkAttendanceOperationFormActivity.INTENT_EXTRA_SUPPLEMENT_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        WorkAttendanceOperationFormActivity f = Robolectric.buildActivity(WorkAttendanceOperationFormActivity.class, form).setup().get();
        f.findViewById(R.id.right_layout).performClick();
        Wait.until(f::isFinishing);
        assertEquals(5, nodes().getJSONObject(1).getInt("atdState"));

        a.findViewById(R.id.statistics_layout).performClick();
        ListView stats = a.findViewById(R.id.statistics_view).findViewById(R.id.list_view);
        Wait.until(() -> stats.getAdapter() != null && stats.getAdapter().getCount() > 0);
        JSONObject month = AttendanceSignTest.post("atdData/atdEmpMonth", new HashMap<>(java.util.Map.of("month", new SimpleDateFormat("yyyy-MM").format(new Date()))))
                .getJSONArray("data").getJSONObject(4);
        assertEquals("补卡申请", month.getString("title"));
        assertEquals(1, month.getInt("value"));
    }

    @Test
    public void fourPhotosThenTheReopenedPanelOffersTheCameraAgain() throws Exception {
        DeviceCardScanTest.freshFileProvider();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WorkAttendanceActivity a = Robolectric.buildActivity(WorkAttendanceActivity.class).setup().get();
        ListView list = nodeList(a);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View node = list.getAdapter().getView(0, null, list).findViewById(R.id.operation_layout);
        node.performClick();
        ViewGroup photos = a.findViewById(R.id.photograph_view).findViewById(R.id.photo_container_layout);
        for (int i = 0; i < 4; i++) { // the camera slot is the last tile until the fourth photo hides it
            photos.getChildAt(photos.getChildCount() - 1).performClick();
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        }
        assertEquals(5, photos.getChildCount());
        node.performClick();
        assertEquals(1, photos.getChildCount());
        assertEquals(View.VISIBLE, photos.getChildAt(0).getVisibility());
    }

    @Test
    public void outsideThePlaceClocksInAsOutOfOffice() throws Exception {
        AttendanceSignTest.at(AttendanceSignTest.LAT + 0.01, AttendanceSignTest.LNG);
        WorkAttendanceActivity a = Robolectric.buildActivity(WorkAttendanceActivity.class).setup().get();
        clockIn(a, 0);
        assertEquals(2, nodes().getJSONObject(0).getInt("atdType"));
        assertTrue(nodes().getJSONObject(0).getString("location").startsWith("上海市浦东新区张江路"));
    }
}
