package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.talvidor.crmv.activity.GGShowPowerViewController;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Job 36 (nearby_customers): customers within the search radius of the device's position, as markers. */
@RunWith(RobolectricTestRunner.class)
public class LocusNearbyCustomersTest {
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

    @SuppressWarnings("unchecked")
    private static List<Object> markers(BaiduMap map) {
        try {
            Field f = BaiduMap.class.getDeclaredField("overlays");
            f.setAccessible(true);
            return (List<Object>) f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void nearbyCustomersOnlyWithinTheRadius() throws Exception {
        GGShowPowerViewController a = Robolectric.buildActivity(GGShowPowerViewController.class).setup().get();
        Wait.until(() -> !markers(a.getBaiduMap()).isEmpty());
        assertEquals(1, markers(a.getBaiduMap()).size()); // the Xuhui customer is 15 km away
        assertEquals("华东精密机械有限公司:浦东新区张江路88号", ((Marker) markers(a.getBaiduMap()).get(0)).getTitle());

        AttendanceSignTest.at(30.0, 123.0);
        Robolectric.buildActivity(GGShowPowerViewController.class).setup();
        Wait.until(() -> "您的附近没有客户".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void grantingTheLocationPermissionLocatesAgain() throws Exception {
        AttendanceSignTest.at(30.0, 123.0); // the fix taken before the permission finds no one
        GGShowPowerViewController a = Robolectric.buildActivity(GGShowPowerViewController.class).setup().get();
        Wait.until(() -> "您的附近没有客户".equals(ShadowToast.getTextOfLatestToast()));
        AttendanceSignTest.at(AttendanceSignTest.LAT, AttendanceSignTest.LNG);
        a.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Wait.until(() -> !markers(a.getBaiduMap()).isEmpty());
    }
}
