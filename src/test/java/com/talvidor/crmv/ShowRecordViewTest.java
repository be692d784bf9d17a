package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.SeeLogisticsActivity;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import org.robolectric.Robolectric;

import com.talvidor.crmv.activity.ShowRecordActivity;
import org.junit.Test;

/** A list row opens the record: header, base info with dictionary texts, related tabs with their counts. */
public class ShowRecordViewTest extends ShowRecordBaseTest {
    @Test
    public void rowOpensRecordWithBaseInfoAndRelatedCounts() {
        ShowRecordActivity show = openFromList("customer", "华东精密机械有限公司");
        Wait.until(() -> text(show.findViewById(R.id.relevant_title_view)).contains("联系人(2)"));
        assertTrue(text(show.findViewById(R.id.relevant_title_view)).contains("跟进记录(1)"));
        Wait.until(() -> rows(show.findViewById(R.id.view_pager)).contains("浦东新区"));
        assertTrue(rows(show.findViewById(R.id.view_pager)).contains("重点客户"));
        // a date field without a dateFormat shows its date and time of day (下次跟进: today 14:00)
        assertTrue(rows(show.findViewById(R.id.view_pager)).contains(java.time.LocalDate.now() + " 14:00"));
    }

    @Test
    public void phoneAndCourierNumberTaps() {
        ShowRecordActivity show = openFromList("public_customer", "远航物流有限公司");
        ListView fields = find(show.findViewById(R.id.view_pager), ListView.class);
        org.robolectric.Shadows.shadowOf(show.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        int p = 0;
        while (!text(fields.getAdapter().getView(p, null, fields)).contains("021-55557171")) p++;
        fields.getAdapter().getView(p, null, fields).findViewById(R.id.call_image_view).performClick();
        Intent call = waitStarted(show);
        assertEquals(Intent.ACTION_CALL + " tel:021-55557171", call.getAction() + " " + call.getData());
        int i = 0;
        while (!text(fields.getAdapter().getView(i, null, fields)).contains("SF1234567890")) i++;
        fields.performItemClick(null, i, i);
        Intent next = waitStarted(show);
        assertEquals(SeeLogisticsActivity.class.getName(), next.getComponent().getClassName());
        Activity track = Robolectric.buildActivity(SeeLogisticsActivity.class, next).setup().get();
        Wait.until(() -> rows(track.getWindow().getDecorView()).contains("快件已到达上海宝山集散中心"));
    }

    @Test
    public void keepFormViewOpensTheRowInTheForm() {
        SharedPreferencesHelper.INSTANCE.putKeepFormView(app, true);
        Intent intent = new Intent(app, ListActivity2.class).putExtra("MODULE_ID", "customer").putExtra("VIEW_ID", "customerMlist");
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, intent).setup().get();
        ListView rows = find(list.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        rows.performItemClick(null, 0, 0);
        Intent next = waitStarted(list);
        assertEquals(FormActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("FORM_VALUES").contains("嘉禾连锁超市"));
    }
}
