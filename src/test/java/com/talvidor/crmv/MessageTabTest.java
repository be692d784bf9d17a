package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.AuditTaskActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.activity.ModifyPasswordActivity;
import com.talvidor.crmv.fragment.GGMessageFragment;
import com.talvidor.crmv.helper.UrlHelper;
import java.util.HashMap;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/** Job 11: the Messages tab (notify/list, notify/getUnreadNum, notify/toRead, bulletins) and where a notification leads. */
@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = MineSession.start("admin@example.com");
    }

    @After
    public void stop() {
        server.stop();
    }

    private int unreadOnServer() throws Exception {
        return ServerRoundTripTest.post(UrlHelper.INSTANCE.getNotifyUnreadNumUrl(), new HashMap<>()).getInt("data");
    }

    @Test
    public void tabCountsUnreadShowsBulletinsAndReadsAll() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView unread = main.findViewById(R.id.message_unread_num_text_view);
        Wait.until(() -> unread.getVisibility() == View.VISIBLE && "3".equals(unread.getText().toString()));
        assertEquals(3, app.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", -1));

        GGMessageFragment tab = null;
        for (Object f : main.getSupportFragmentManager().getFragments()) if (f instanceof GGMessageFragment) tab = (GGMessageFragment) f;
        ListView rows = tab.getView().findViewById(R.id.list_view);
        controller.pause().resume(); // back on the tab once the menus (with bulletins) are known
        Wait.until(() -> rows.getAdapter().getCount() == 5); // customer, task, password, system, bulletin
        rows.performItemClick(null, 4, 4);
        Intent bulletins = shadowOf(main).getNextStartedActivity();
        assertEquals("bulletin_readers", bulletins.getStringExtra("MODULE_ID"));

        tab.getView().findViewById(R.id.right_layout).performClick(); // 全部已读
        Wait.until(() -> unread.getVisibility() == View.GONE);
        assertEquals(0, unreadOnServer());
        assertEquals(0, app.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", -1));
    }

    private Intent open(ListActivity2 list, int row) {
        ((ListView) list.findViewById(R.id.list_view)).performItemClick(null, row, row);
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);
        return next[0];
    }

    private ListActivity2 list(String moduleId, String viewId, int rows) {
        Intent intent = new Intent(app, ListActivity2.class).putExtra("MODULE_ID", moduleId).putExtra("VIEW_ID", viewId);
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, intent).setup().get();
        ListView view = list.findViewById(R.id.list_view);
        Wait.until(() -> view.getAdapter() != null && view.getAdapter().getCount() >= rows);
        return list;
    }

    @Test
    public void notificationOpensItsRecordTaskPasswordPromptOrItself() throws Exception {
        ListActivity2 list = list("notify", "notifyMList", 4); // newest first: 41 customer, 42 task, 44 password, 43 system
        Intent record = open(list, 0);
        assertEquals(FormActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("customer", record.getStringExtra("MODULE_ID"));
        assertEquals("3", new JSONObject(record.getStringExtra("FORM_VALUES")).getString("id"));
        assertEquals("嘉禾连锁超市", new JSONObject(record.getStringExtra("FORM_VALUES")).getString("name")); // the record, loaded first
        Wait.until(() -> { try { return unreadOnServer() == 2; } catch (Exception e) { return false; } });

        Intent task = open(list, 1);
        assertEquals(AuditTaskActivity.class.getName(), task.getComponent().getClassName());
        assertEquals("51", task.getStringExtra("MY_TASK_WF_TASK_ID"));

        ((ListView) list.findViewById(R.id.list_view)).performItemClick(null, 2, 2);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        prompt.findViewById(R.id.alert_positive_text_view).performClick();
        Intent modify = shadowOf(list).getNextStartedActivity();
        assertEquals(ModifyPasswordActivity.class.getName(), modify.getComponent().getClassName());
        assertTrue(modify.getBooleanExtra("IS_RESET_PASSWORD", false));

        Intent itself = open(list, 3);
        assertEquals("notifyMView", itself.getStringExtra("VIEW_ID"));
    }

    @Test
    public void bulletinOpensAndIsMarkedRead() throws Exception {
        ListActivity2 list = list("bulletin_readers", "bulletinReadersMList", 2);
        Intent shown = open(list, 1); // older one, 71, unread
        assertEquals("bulletinReadersMView", shown.getStringExtra("VIEW_ID"));
        assertEquals("71", new JSONObject(shown.getStringExtra("FORM_VALUES")).getString("id"));
        HashMap<String, Object> q = new HashMap<>();
        q.put("id", "71");
        Wait.until(() -> {
            try {
                return ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("bulletin_readers", ""), q)
                        .getJSONArray("data").getJSONObject(0).getBoolean("isRead");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
