package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.UrlHelper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared start for the record-screen tests: the stub server, a login, and a record opened from its list row. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShowRecordBaseTest extends LoggedInTestBase {
    /** Opens the module's list and taps the row whose text holds name; returns the record screen it starts. */
    ShowRecordActivity openFromList(String moduleId, String name) {
        Intent intent = new Intent(app, ListActivity2.class).putExtra("MODULE_ID", moduleId)
                .putExtra("VIEW_ID", camel(moduleId) + "Mlist").putExtra("ENTER_TITLE", name);
        return openRow(Robolectric.buildActivity(ListActivity2.class, intent).setup().get(), name);
    }

    /** Taps the menu item title in the Work or Support tab, then the row whose text holds name; returns the record screen it starts. */
    static ShowRecordActivity openFromMenu(String title, String name) {
        return openRow(WorkTabTestBase.listFromMenu(title), name);
    }

    static ShowRecordActivity openRow(ListActivity2 list, String name) {
        ListView rows = find(list.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> rows.getAdapter() != null && row(rows, name) >= 0);
        int i = row(rows, name);
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ShowRecordActivity.class.getName(), next.getComponent().getClassName());
        ShowRecordActivity show = Robolectric.buildActivity(ShowRecordActivity.class, next).setup().get();
        Wait.until(() -> ((TextView) show.findViewById(R.id.record_title_text_view)).getText().length() > 0);
        return show;
    }

    static String camel(String snake) {
        StringBuilder b = new StringBuilder();
        for (String p : snake.split("_")) b.append(b.length() == 0 ? p : Character.toUpperCase(p.charAt(0)) + p.substring(1));
        return b.toString();
    }

    static int row(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (text(rows.getAdapter().getView(i, null, rows)).contains(name)) return i;
        return -1;
    }

    /** The texts of every row of the first list under v (base info is the first page). */
    static String rows(View v) {
        ListView list = find(v, ListView.class);
        StringBuilder b = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) b.append(text(list.getAdapter().getView(i, null, list)));
        return b.toString();
    }

    /** All texts under a view, joined. */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** The visible view whose text is exactly s. */
    static View withText(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(s) && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = withText(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** Taps the header menu, then the operation named text; waits while the server's forbid check runs. */
    static void operate(ShowRecordActivity show, String text) {
        show.findViewById(R.id.menu_image_view).performClick();
        View item = withText(show.findViewById(R.id.operation_view), text);
        assertTrue("no operation " + text, item != null);
        item.performClick();
    }

    /** Waits for the latest dialog to show and taps its confirm button. */
    static void confirm() {
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_text_view) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.alert_positive_text_view).performClick();
    }

    static void waitToast(String text) {
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent waitStarted(Activity a) {
        AtomicReference<Intent> next = new AtomicReference<>();
        Wait.until(() -> { next.set(shadowOf(a).getNextStartedActivity()); return next.get() != null; });
        return next.get();
    }

    /** A stored record, read back through the list endpoint. */
    JSONObject record(String moduleId, String id) {
        Map<String, Object> p = new HashMap<>();
        p.put("id", id);
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        HttpRequestHelper.INSTANCE.requestOfPost(UrlHelper.INSTANCE.getRecordUrl(moduleId, ""), p, (ok, json) -> {
            answer.set(json);
            return Unit.INSTANCE;
        });
        Wait.until(() -> answer.get() != null);
        return answer.get().optJSONArray("data").optJSONObject(0);
    }
}
