package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import com.talvidor.crmv.activity.ChatActivity;
import com.talvidor.crmv.activity.ContactListActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The chat contacts (employee/listAddressBook, without oneself) open a one-to-one chat over the Easemob stand-in. */
public class DeviceChatTest extends ShowRecordBaseTest {
    @Test
    public void contactOpensAChatWithIt() {
        ContactListActivity a = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        ListView list = find(a.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> list.getAdapter().getCount() == 2);
        int i = rows(a.getWindow().getDecorView()).startsWith("张伟") ? 0 : 1;
        list.performItemClick(null, i, i);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("qx_zhangwei", chat.getStringExtra("userId"));
        Robolectric.buildActivity(ChatActivity.class, chat).setup();
    }
}
