package com.talvidor.crmv;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.MainActivity;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import stubserver.StubServer;

/** Logs in against the stub server and starts the main screen, as the tab tests share it. */
abstract class WorkTabTestBase {
    StubServer server;
    MainActivity main;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startMain() throws Exception {
        server = ServerRoundTripTest.startAndLogin(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Fragment tab(int index) {
        return main.getSupportFragmentManager().getFragments().get(index);
    }

    /** The TextView showing exactly this text under root, or null. */
    static TextView text(View root, String s) {
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = text(((ViewGroup) root).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** The menu group at position in the work (2) or support (3) tab, as its list shows it once loaded. */
    View menuGroup(int tab, int position) {
        ListView lv = tab(tab).getView().findViewById(R.id.list_view);
        Wait.until(() -> lv.getAdapter() != null && groups(lv.getAdapter()).getCount() > position);
        return groups(lv.getAdapter()).getView(position, null, lv);
    }

    /** From a new main screen: taps the Work (tab 2) or Support (tab 3) menu item titled title and starts the list it opens. */
    static ListActivity2 listFromMenu(String title) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tab = 2; tab <= 3; tab++) {
            ListView lv = main.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.list_view);
            Wait.until(() -> lv.getAdapter() != null && groups(lv.getAdapter()).getCount() > 0);
            for (int g = 0; g < groups(lv.getAdapter()).getCount(); g++) {
                View group = groups(lv.getAdapter()).getView(g, null, lv);
                if (text(group, title) == null && group.findViewById(R.id.right_image_view).getVisibility() == View.VISIBLE) {
                    group.findViewById(R.id.right_image_view).performClick(); // a group shows one row until it is opened
                    group = groups(lv.getAdapter()).getView(g, null, lv);
                }
                if (text(group, title) != null) return Robolectric.buildActivity(ListActivity2.class, tap(main, group, title)).setup().get();
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static ListAdapter groups(ListAdapter a) {
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Clicks the nearest clickable view holding this text. */
    static void click(View root, String s) {
        View v = text(root, s);
        while (v != null && !v.hasOnClickListeners() && !(v instanceof com.talvidor.crmv.views.WorkbenchItemPlainItemView)) v = (View) v.getParent();
        if (v instanceof com.talvidor.crmv.views.WorkbenchItemPlainItemView) v = v.findViewById(R.id.on_click_view);
        v.performClick();
    }

    /** Clicks the nearest clickable view holding this text and returns the screen that opens. */
    Intent tap(View root, String s) {
        return tap(main, root, s);
    }

    static Intent tap(MainActivity main, View root, String s) {
        click(root, s);
        AtomicReference<Intent> next = new AtomicReference<>();
        Wait.until(() -> { next.set(Shadows.shadowOf(main).getNextStartedActivity()); return next.get() != null; });
        return next.get();
    }
}
