package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.talvidor.crmv.activity.GetOrderListActivity;
import com.talvidor.crmv.activity.GetOrderListHActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.ScheduleActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.activity.ToDoOrderListActivity;
import com.talvidor.crmv.fragment.MainFragmentC;
import com.talvidor.crmv.fragment.MainFragmentD;
import com.talvidor.crmv.fragment.MainFragmentE;
import com.talvidor.crmv.listener.OnListLoadListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Screens whose layouts must hold what their code looks up: they open and draw without an exception. */
@RunWith(RobolectricTestRunner.class)
public class ScreensDrawTest extends WorkTabTestBase {

    @Test
    public void scheduleAddMenuDrawsItsOperations() {
        Wait.until(() -> text(tab(2).getView(), "日程") != null);
        Intent i = tap(tab(2).getView(), "日程");
        ScheduleActivity s = Robolectric.buildActivity(ScheduleActivity.class, i).setup().get();
        ((MenuItemImpl) ((Toolbar) s.findViewById(R.id.list_toolbar)).getMenu().getItem(0)).invoke(); // the title's "+"
        PopupWindow pop = shadowOf(s.getApplication()).getLatestPopupWindow();
        ListView ops = pop.getContentView().findViewById(R.id.list);
        Wait.until(() -> ops.getChildCount() == 2); // the rows are drawn: icon and text each
        assertEquals("新增", ((android.widget.TextView) ops.getChildAt(0).findViewById(R.id.item_text_view)).getText().toString());
    }

    @Test
    public void legacyListsOpenAndListTheirRecords() {
        DeviceCallTest.legacyStart(server, "installTask", "repairTask", "employee");
        // the modules and views the legacy menus open them with (OrderFramentH, InitCustom, ServiceFragment)
        Object[][] screens = {{"installTask", "installtaskmlist", ListActivity.class}, {"employee", "employeeMList", SelectListActivity.class},
                {"installTask", "installtaskmlist", GetOrderListActivity.class}, {"installTask", "installtaskmlist", ToDoOrderListActivity.class},
                {"repairTask", "repairTaskmlist", GetOrderListHActivity.class}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) screen[2];
            Activity a = Robolectric.buildActivity(cls, Global.createIntent((String) screen[0], (String) screen[1], cls, app)).setup().get();
            ListView rows = a.findViewById(R.id.list_listview);
            Wait.until(() -> rows.getCount() > rows.getHeaderViewsCount());
        }
    }

    @Test
    public void serviceRepairListsTakeAPullBeforeTheirModuleIsSet() {
        for (Fragment f : new Fragment[] {new MainFragmentC(), new MainFragmentD(), new MainFragmentE()}) {
            main.getSupportFragmentManager().beginTransaction().add(f, null).commitNow();
            ((SwipeRefreshLayout.OnRefreshListener) f).onRefresh(); // no initModuleSet has set the store yet
            ((OnListLoadListener) f).onLoad();
        }
    }
}
