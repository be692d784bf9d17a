package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import com.talvidor.crmv.activity.KuaiDiActivity;
import com.talvidor.crmv.helper.LoginHelper;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The legacy courier screen (KuaiDiActivity, opened by the legacy TextField): base/callKuaiDi100 over the legacy session. */
public class DeviceLogisticsTest extends ShowRecordBaseTest {
    @Test
    public void courierNumberShowsItsTrack() {
        Global.BASEURL = server.url();
        Global.TOKEN = LoginHelper.INSTANCE.getAccountModel().getAuthToken();
        Intent i = new Intent(app, KuaiDiActivity.class).putExtra(KuaiDiActivity.CourierNumber, "SF1234567890")
                .putExtra(KuaiDiActivity.expressCompanyField, "SF").putExtra("readOnly", true);
        Activity a = Robolectric.buildActivity(KuaiDiActivity.class, i).setup().get();
        Wait.until(() -> rows(a.getWindow().getDecorView()).contains("快件已到达上海宝山集散中心"));
        a.onBackPressed();
        assertEquals(true, a.isFinishing());
    }
}
