package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.OutsideRecordActivity;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.receivers.BatteryReceiver;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 34 (outsite_record): field work signed on from the Support tab, and the sign / depart steps of a customer visit. */
@RunWith(RobolectricTestRunner.class)
public class OutsideRecordTest extends WorkTabTestBase {

    private JSONObject latest(String customer) throws Exception {
        Map<String, Object> p = new HashMap<>();
        if (customer != null) p.put("customer", customer);
        return AttendanceSignTest.post("outsiteRecord/list", p).getJSONArray("data").getJSONObject(0);
    }

    /** Builds the form a screen started, submits it as it stands and waits for it to close. */
    private static void submit(Intent started) {
        FormActivity form = Robolectric.buildActivity(FormActivity.class, started).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        FormActivityTest.submit(form);
        Wait.until(form::isFinishing);
    }

    @Test
    public void signOnAtTheCurrentPlaceWithTheBatteryLevel() throws Exception {
        AttendanceSignTest.at(AttendanceSignTest.LAT, AttendanceSignTest.LNG);
        new BatteryReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 170).putExtra(BatteryManager.EXTRA_SCALE, 200));
        OutsideRecordActivity a = Robolectric.buildActivity(OutsideRecordActivity.class, tap(menuGroup(3, 0), "外勤记录")).setup().get();
        LinearLayout fields = a.findViewById(R.id.field_layout);
        Wait.until(() -> fields.getChildCount() == 4); // customer, content, place, photo
        a.findViewById(R.id.right_layout).performClick();
        Wait.until(a::isFinishing);
        JSONObject rec = latest(null);
        assertEquals(System.getProperty("stub.location.addr"), rec.getString("location"));
        assertEquals("85", rec.getString("signonEleQuantity"));
    }

    /** The customer list signs on at the chosen customers (a batch operation); the customer's record then departs, and its 外勤记录 tab counts the visit. */
    @Test
    public void customerVisitSignedOnFromTheListThenDepartedFromTheRecord() throws Exception {
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, tap(menuGroup(2, 0), "客户")).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        click(list.findViewById(R.id.operation_view), "签到");
        int row = 0;
        while (!ShowRecordBaseTest.text(rows.getAdapter().getView(row, null, rows)).contains("华东精密")) row++;
        rows.performItemClick(rows.getChildAt(row), row, 0);
        list.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        Intent signOn = ShowRecordBaseTest.waitStarted(list);
        assertEquals("outsiteRecordSignOn", signOn.getStringExtra("VIEW_ID"));
        submit(signOn);
        JSONObject rec = latest("1");
        assertEquals("signon", rec.getString("state"));

        rows.performItemClick(rows.getChildAt(row), row, 0);
        ShowRecordActivity show = Robolectric.buildActivity(ShowRecordActivity.class, ShowRecordBaseTest.waitStarted(list)).setup().get();
        Wait.until(() -> ShowRecordBaseTest.text(show.findViewById(R.id.relevant_title_view)).contains("外勤记录(2)"));
        ShowRecordBaseTest.operate(show, "离开");
        Intent depart = ShowRecordBaseTest.waitStarted(show);
        assertEquals("outsiteRecordDepart", depart.getStringExtra("VIEW_ID"));
        submit(depart);
        JSONObject after = latest("1");
        assertEquals(rec.get("id"), after.get("id"));
        assertEquals("depart", after.getString("state"));
        assertTrue(after.has("departTime"));
    }
}
