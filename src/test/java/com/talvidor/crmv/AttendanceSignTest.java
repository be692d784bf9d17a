package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.SignAndQuitActivity;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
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

/** Job 30: attendance sign in/out (AM/PM) from the attendance_data menu, with the geofence of the account's attendanceModel. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceSignTest {
    static final double LAT = 31.2035, LNG = 121.5905;
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the stub server, logs in as admin and puts the device at (lat, lng). */
    static StubServer startAndLogin(Context app, double lat, double lng) throws Exception {
        StubServer server = ServerRoundTripTest.startAndLogin(app);
        at(lat, lng);
        return server;
    }

    static void at(double lat, double lng) {
        System.setProperty("stub.location.lat", "" + lat);
        System.setProperty("stub.location.lng", "" + lng);
        System.setProperty("stub.location.addr", "上海市浦东新区张江路" + Math.round(lat * 10000));
    }

    static JSONObject post(String path, Map<String, Object> params) {
        return ServerRoundTripTest.post(UrlHelper.INSTANCE.getNormalUrl(path), params);
    }

    @Before
    public void start() throws Exception {
        server = startAndLogin(app, LAT, LNG);
    }

    @After
    public void stop() {
        server.stop();
    }

    private AttendenceActivity open() {
        AttendenceActivity a = Robolectric.buildActivity(AttendenceActivity.class).setup().get();
        Wait.until(() -> ShadowToast.shownToastCount() > 0 || a.findViewById(R.id.location_click) != null);
        return a;
    }

    private static void click(AttendenceActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private JSONObject today() {
        return post("attendanceData/list", new HashMap<>()).optJSONArray("data").optJSONObject(0);
    }

    @Test
    public void signOnAndOffInsideTheFenceThenTheMap() throws Exception {
        AttendenceActivity a = open();
        click(a, R.id.attendence_towork_morning);
        Wait.until(() -> a.findViewById(R.id.attendence_towork_morning_ok).getVisibility() == View.VISIBLE);
        click(a, R.id.attendence_offwork_morning);
        Wait.until(() -> a.findViewById(R.id.attendence_offwork_morning_ok).getVisibility() == View.VISIBLE);
        JSONObject rec = today();
        assertTrue(rec.has("signOnAm") && rec.has("signOffAm") && !rec.has("signOnPm"));
        assertEquals(System.getProperty("stub.location.addr"), rec.getString("signLocationAm"));

        click(a, R.id.location_click);
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(SignAndQuitActivity.class.getName(), map.getComponent().getClassName());
        SignAndQuitActivity s = Robolectric.buildActivity(SignAndQuitActivity.class, map).setup().get();
        assertEquals("上海市浦东新区张江路88号", ((TextView) s.findViewById(R.id.sign_address)).getText().toString());
        assertEquals("0.0m", ((TextView) s.findViewById(R.id.location_error)).getText().toString());
    }

    @Test
    public void theMapOpensWhenTheFixHasNoAddress() throws Exception {
        System.setProperty("stub.location.addr", "");
        AttendenceActivity a = open();
        click(a, R.id.location_click);
        SignAndQuitActivity s = Robolectric.buildActivity(SignAndQuitActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("上海市浦东新区张江路88号", ((TextView) s.findViewById(R.id.sign_address)).getText().toString());
    }

    @Test
    public void outsideMaxDistanceIsRefusedUnlessTheModelAllowsIt() throws Exception {
        at(LAT + 0.01, LNG); // about 1.1 km north, past maxDistance 500
        AttendenceActivity a = open();
        int shown = ShadowToast.shownToastCount();
        click(a, R.id.attendence_towork_morning);
        Wait.until(() -> ShadowToast.shownToastCount() > shown);
        assertEquals("不在考勤范围内", ShadowToast.getTextOfLatestToast());
        assertEquals(null, today());

        LoginHelper.INSTANCE.accountModel().getAttendanceModel().put("ifMaxDistSign", true);
        click(a, R.id.attendence_towork_morning);
        Wait.until(() -> a.findViewById(R.id.attendence_towork_morning_ok).getVisibility() == View.VISIBLE);
        assertTrue(today().getDouble("signOffsetDistAm") > 1000);
    }

    @Test
    public void signOffNeedsTodaysSignOn() throws Exception {
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        SharedPreferencesHelper.INSTANCE.putLocalAttendanceInfo(app, new JSONObject().put("signOnAm", yesterday));
        AttendenceActivity a = open();
        click(a, R.id.attendence_offwork_morning);
        assertEquals("尚未签到", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.attendence_towork_morning_ok).getVisibility() == View.VISIBLE);

        Map<String, Object> off = new HashMap<>();
        off.put("signType", 2);
        off.put("signPeriod", 1);
        JSONObject answer = post("attendanceData/update", off);
        assertFalse(answer.getBoolean("success"));
        assertEquals("请先签到", answer.getString("msg"));
    }
}
