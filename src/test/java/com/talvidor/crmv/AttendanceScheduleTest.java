package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.talvidor.crmv.activity.SchedulingAttendanceActivity;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Job 32 (atd_schedule): today's shifts, clock-in inside the place, a remark, the ten days' records. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceScheduleTest {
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

    private static JSONObject shift(int i) throws Exception {
        return AttendanceSignTest.post("atdScheduleData/sendMobileAtdScheduleInfo", null).getJSONObject("data").getJSONArray("timeSets").getJSONObject(i);
    }

    private static SchedulingAttendanceActivity open() {
        SchedulingAttendanceActivity a = Robolectric.buildActivity(SchedulingAttendanceActivity.class).setup().get();
        Wait.until(() -> ((LinearLayout) a.findViewById(R.id.content_layout)).getChildCount() == 2);
        return a;
    }

    private static View goToWork(SchedulingAttendanceActivity a, int shift) {
        return ((LinearLayout) a.findViewById(R.id.content_layout)).getChildAt(shift).findViewById(R.id.go_to_work_view);
    }

    @Test
    public void clockInRemarkAndRecords() throws Exception {
        SchedulingAttendanceActivity a = open();
        goToWork(a, 0).findViewById(R.id.clock_in_text_view).performClick();
        Wait.until(() -> goToWork(a, 0) != null && goToWork(a, 0).findViewById(R.id.clock_in_text_view).getVisibility() == View.GONE);
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals(now.compareTo("08:00") > 0 ? "迟到" : "正常", shift(0).getString("signInStateText"));
        assertEquals("上海市浦东新区张江路88号", shift(0).getString("signInAtdLocation"));

        goToWork(a, 0).findViewById(R.id.fill_in_remark_text_view).performClick();
        View remark = a.findViewById(R.id.fill_in_remark_view);
        ((EditText) remark.findViewById(R.id.remark_edit_text)).setText("路上堵车");
        remark.findViewById(R.id.submit_text_view).performClick();
        Wait.until(() -> remark.getVisibility() == View.GONE);
        assertEquals("路上堵车", shift(0).getString("signInRemark"));

        a.findViewById(R.id.right_text_view).performClick();
        Wait.until(() -> ((LinearLayout) a.findViewById(R.id.content_layout)).getChildCount() == 1);
    }

    @Test
    public void clockInOutsideThePlaceIsRefused() throws Exception {
        AttendanceSignTest.at(AttendanceSignTest.LAT + 0.01, AttendanceSignTest.LNG);
        SchedulingAttendanceActivity a = open();
        goToWork(a, 1).findViewById(R.id.clock_in_text_view).performClick();
        assertEquals("不在考勤范围内", ShadowToast.getTextOfLatestToast());
        assertFalse(shift(1).has("signInTime"));

        Map<String, Object> p = new HashMap<>();
        p.put("id", AttendanceSignTest.post("atdScheduleData/sendMobileAtdScheduleInfo", null).getJSONObject("data").get("id"));
        p.put("timeSetId", 2);
        p.put("isShiftsOn", true);
        p.put("latitude", AttendanceSignTest.LAT + 0.01);
        p.put("longtitude", AttendanceSignTest.LNG);
        assertEquals("不在考勤范围内", AttendanceSignTest.post("atdScheduleData/saveMobileAtdScheduleInfo", p).getString("msg"));
    }
}
