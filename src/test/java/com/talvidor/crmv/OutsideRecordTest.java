package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.LinearLayout;
import com.talvidor.crmv.activity.OutsideRecordActivity;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.receivers.BatteryReceiver;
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
import stubserver.StubServer;

/** Job 34 (outsite_record): sign on at the current place with the battery level, then depart, reach and sign out. */
@RunWith(RobolectricTestRunner.class)
public class OutsideRecordTest {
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

    @Test
    public void signOnDepartReachSignOut() throws Exception {
        new BatteryReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 170).putExtra(BatteryManager.EXTRA_SCALE, 200));
        OutsideRecordActivity a = Robolectric.buildActivity(OutsideRecordActivity.class).setup().get();
        LinearLayout fields = a.findViewById(R.id.field_layout);
        Wait.until(() -> fields.getChildCount() == 3);
        a.findViewById(R.id.right_layout).performClick();
        Wait.until(a::isFinishing);
        JSONObject rec = AttendanceSignTest.post("outsiteRecord/list", new HashMap<>()).getJSONArray("data").getJSONObject(0);
        assertEquals(System.getProperty("stub.location.addr"), rec.getString("location"));
        assertEquals("85", rec.getString("signonEleQuantity"));

        Map<String, Object> p = new HashMap<>();
        p.put("outsiteRecord", rec.get("id"));
        p.put("eleQuantity", 80);
        assertTrue(ServerRoundTripTest.post(UrlHelper.INSTANCE.insertDepartRecordUrl("outsite_record"), p).getBoolean("success"));
        assertTrue(ServerRoundTripTest.post(UrlHelper.INSTANCE.insertReachRecordUrl("outsite_record"), p).getBoolean("success"));
        assertTrue(ServerRoundTripTest.post(UrlHelper.INSTANCE.insertSignOutRecordUrl("outsite_record"), p).getBoolean("success"));
        rec = AttendanceSignTest.post("outsiteRecord/list", new HashMap<>()).getJSONArray("data").getJSONObject(0);
        assertEquals("signout", rec.getString("state"));
        assertEquals("80", rec.getString("signoutEleQuantity"));
        p.put("outsiteRecord", 999999);
        assertFalse(ServerRoundTripTest.post(UrlHelper.INSTANCE.insertDepartRecordUrl("outsite_record"), p).getBoolean("success"));
    }
}
