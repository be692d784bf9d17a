package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import com.talvidor.crmv.activity.ShowRecordActivity;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

/** Calling a phone field with virtual numbers on: the callee gets a number of the pool (virtualNumber/callOnline), which is dialled. */
public class DeviceCallTest extends ShowRecordBaseTest {
    @Test
    public void virtualNumberIsDialledInsteadOfThePhone() {
        Map<String, Object> params = new HashMap<>();
        params.put("email", "wanghai@example.com");
        params.put("password", "123456");
        params.put("loginKind", 2);
        ServerRoundTripTest.login(app, params, new AtomicReference<>());
        ShowRecordActivity show = openFromList("public_customer", "远航物流有限公司");
        org.robolectric.Shadows.shadowOf(show.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        ListView fields = find(show.findViewById(R.id.view_pager), ListView.class);
        int p = 0;
        while (!text(fields.getAdapter().getView(p, null, fields)).contains("021-55557171")) p++;
        fields.getAdapter().getView(p, null, fields).findViewById(R.id.call_image_view).performClick();
        Intent call = waitStarted(show);
        assertEquals(Intent.ACTION_CALL + " tel:17012340001", call.getAction() + " " + call.getData());
    }
}
