package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.talvidor.crmv.activity.EmpLocusActivity;
import com.talvidor.crmv.dataModels.LoginAccountModel;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.service.EmpLocusService;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

/** Job 35 (real_time_trajectory): reporting a point from the track screen, and the background upload within the locus hours. */
@RunWith(RobolectricTestRunner.class)
public class LocusTrackTest {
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

    private static JSONArray points() {
        Map<String, Object> p = new HashMap<>();
        p.put("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        return AttendanceSignTest.post("locus/detailInfoList", p).optJSONArray("data");
    }

    @Test
    public void reportFromTheTrackScreen() {
        EmpLocusActivity a = Robolectric.buildActivity(EmpLocusActivity.class).setup().get();
        a.findViewById(R.id.report_text_view).performClick();
        Wait.until(() -> points().length() == 1);
        // the screen reloads its points after the report: the details list shows the stored one once it has
        Wait.until(() -> {
            a.findViewById(R.id.details_text_view).performClick();
            return ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount() == 1;
        });
    }

    /** The service uploads only between locusStartTime and locusEndTime. */
    @Test
    public void backgroundUploadOnlyWithinTheLocusHours() throws Exception {
        JSONObject account = LoginHelper.INSTANCE.accountModel().getAccount();
        String soon = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 120000));
        LoginHelper.INSTANCE.setAccountModel(new LoginAccountModel(new JSONObject().put("data",
                new JSONObject(account.toString()).put("isLocus", true).put("locusStartTime", soon).put("locusEndTime", soon))));
        Robolectric.buildService(EmpLocusService.class).create().startCommand(0, 1).destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(0, points().length());

        LoginHelper.INSTANCE.setAccountModel(new LoginAccountModel(new JSONObject().put("data",
                new JSONObject(account.toString()).put("isLocus", true).put("locusStartTime", "00:00").put("locusEndTime", "23:59"))));
        Robolectric.buildService(EmpLocusService.class).create().startCommand(0, 1);
        Wait.until(() -> points().length() == 1);
        assertEquals(AttendanceSignTest.LNG, points().optJSONObject(0).optDouble("longtitude"), 1e-9);
    }
}
