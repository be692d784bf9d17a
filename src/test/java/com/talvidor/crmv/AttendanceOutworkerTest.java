package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.ClockInBrowseActivity;
import com.talvidor.crmv.activity.OutworkerClockInActivity;
import com.talvidor.crmv.helper.LanguagesHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** Job 33: field-worker clock-in (outsite_record_card), going to and off work, then the day's clock-ins (atd_data_browse). */
@RunWith(RobolectricTestRunner.class)
public class AttendanceOutworkerTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = AttendanceSignTest.startAndLogin(app, AttendanceSignTest.LAT + 0.05, AttendanceSignTest.LNG);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static String right(OutworkerClockInActivity a) {
        return ((TextView) a.findViewById(R.id.title_view).findViewById(R.id.right_text_view)).getText().toString();
    }

    @Test
    public void goToWorkGoOffWorkAndBrowse() throws Exception {
        OutworkerClockInActivity a = Robolectric.buildActivity(OutworkerClockInActivity.class).setup().get();
        Wait.until(() -> right(a).equals(LanguagesHelper.INSTANCE.getUiOutworkerClockInGoToWorkClockIn()));
        a.findViewById(R.id.right_layout).performClick();
        Wait.until(() -> right(a).equals(LanguagesHelper.INSTANCE.getUiOutworkerClockInGoOffWorkClockIn()));
        a.findViewById(R.id.right_layout).performClick();
        Wait.until(() -> a.findViewById(R.id.right_layout).getVisibility() == View.GONE);
        JSONObject rec = AttendanceSignTest.post("atdData/hwCheckState", null).getJSONObject("data");
        assertFalse(rec.getString("secondAtdTime").isEmpty());
        assertEquals(AttendanceSignTest.LAT + 0.05, rec.getDouble("firstLatitude"), 1e-9);
        assertFalse(AttendanceSignTest.post("atdData/insertHw", null).getBoolean("success")); // one go-to-work a day

        ClockInBrowseActivity b = Robolectric.buildActivity(ClockInBrowseActivity.class).setup().get();
        ListView list = b.findViewById(R.id.list_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals(2, open.getIntExtra("VIEW_TYPE", 0));
        OutworkerClockInActivity v = Robolectric.buildActivity(OutworkerClockInActivity.class, open).setup().get();
        assertEquals(6, ((LinearLayout) v.findViewById(R.id.content_layout)).getChildCount()); // two clock-ins, each with remark and photo
    }
}
