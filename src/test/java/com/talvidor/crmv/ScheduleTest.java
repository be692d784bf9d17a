package com.talvidor.crmv;

import static com.talvidor.crmv.AuditTaskTest.login;
import static com.talvidor.crmv.AuditTaskTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import com.calendarview.CalendarView;
import com.talvidor.crmv.activity.BaiduRoutePlanActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.Schedule2Activity;
import com.talvidor.crmv.activity.ScheduleActivity;
import com.talvidor.crmv.model.ScheduleOwnerListItemModel;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** The schedule calendar from the work menu (marks, day list, owner filter, summary, add, open, route plan) and the visit plan. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalDate today = LocalDate.now();
    private final LocalDate first = today.withDayOfMonth(1), last = today.withDayOfMonth(today.lengthOfMonth());

    @Before
    public void start() throws Exception {
        server = ServerRoundTripTest.startAndLogin(app);
        // the seeded schedules and summaries move with today: the tests use their own, placed within the month
        post("base/baseDelete", "moduleId", "schedule", "ids", "[\"31\",\"32\"]");
        post("base/baseDelete", "moduleId", "schedule_summary", "ids", "[\"91\",\"92\"]");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static void schedule(String subject, LocalDate from, LocalDate to, String owner) throws Exception {
        assertTrue(post("schedule/insert", "subject", subject, "planStartDate", from + " 10:00:00", "planEndDate", to + " 11:00:00",
                "owner", owner, "location", subject + "路").getBoolean("success"));
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Days of the shown month that carry a mark. */
    private static String marks(ScheduleActivity a) throws Exception {
        CalendarView cal = a.findViewById(R.id.calendarView);
        TreeSet<Integer> days = new TreeSet<>();
        for (com.calendarview.Calendar c : (List<com.calendarview.Calendar>) field(cal, "mSchemes")) days.add((Integer) field(c, "day"));
        return days.toString();
    }

    private static ListView dayList(ScheduleActivity a, LocalDate d) {
        a.onDateChange(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), "", "");
        return a.findViewById(R.id.list_mark);
    }

    private static ScheduleActivity calendar(Application app, String expectedMarks) throws Exception {
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class, new Intent(app, ScheduleActivity.class)).setup().get();
        Wait.until(() -> { try { return marks(a).equals(expectedMarks); } catch (Exception e) { throw new RuntimeException(e); } });
        return a;
    }

    private static void menu(ScheduleActivity a, int item) {
        ((MenuItemImpl) ((Toolbar) a.findViewById(R.id.list_toolbar)).getMenu().getItem(item)).invoke();
    }

    @Test
    public void monthMarksAndDayListFollowStartAndEndDays() throws Exception {
        schedule("跨周拜访", first.plusDays(6), first.plusDays(7), "1");        // the 7th to the 8th: asked for by two weekly blocks
        schedule("月末盘点", last, last, "1");                                     // the last day: in the block ending past the month
        schedule("跨月出差", first.minusDays(1), first.plusDays(1), "1");         // began last month
        schedule("长期驻场", first.minusDays(1), last.plusDays(1), "1");          // covers the whole month but starts and ends outside it
        ScheduleActivity a = calendar(app, "[2, 7, 8, " + last.getDayOfMonth() + "]");
        ListView rows = dayList(a, first.plusDays(7));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("跨周拜访", new JSONObject((String) rows.getAdapter().getItem(0)).getString("subject"));
        assertEquals(1, dayList(a, last).getAdapter().getCount());
        assertEquals(1, dayList(a, first.plusDays(1)).getAdapter().getCount());
        assertEquals(0, dayList(a, first.plusDays(3)).getAdapter().getCount());
    }

    @Test
    public void anotherYearOnTheSameMonthReloadsTheMarks() throws Exception {
        schedule("今年拜访", first.plusDays(9), first.plusDays(9), "1");
        ScheduleActivity a = calendar(app, "[10]");
        ListView rows = dayList(a, first.plusDays(9).plusYears(1)); // the year selector lands on the same month
        Wait.until(() -> { try { return marks(a).equals("[]"); } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void ownerFilterAndSummary() throws Exception {
        schedule("张伟拜访", first.plusDays(9), first.plusDays(9), "2");
        schedule("管理员拜访", first.plusDays(10), first.plusDays(10), "1");
        ScheduleActivity a = calendar(app, "[10, 11]");

        menu(a, 1); // search: the owner panel lists the employees
        ListView owners = a.findViewById(R.id.owner_list);
        Wait.until(() -> owners.getAdapter() != null && owners.getAdapter().getCount() == 3);
        int pos = 0;
        while (!((ScheduleOwnerListItemModel) owners.getAdapter().getItem(pos)).getTitle().equals("张伟")) pos++;
        owners.performItemClick(null, pos, pos);
        Wait.until(() -> { try { return marks(a).equals("[10]"); } catch (Exception e) { throw new RuntimeException(e); } });

        assertTrue(post("scheduleSummary/insert", "subject", "张伟拜访总结", "relatedType", "1", "planStartDate", first.plusDays(4) + "T18:00:00",
                "planEndDate", first.plusDays(4) + "T18:30:00", "owner", "2").getBoolean("success"));
        a.findViewById(R.id.toolbar_title).performClick(); // the title switches to the summaries
        ViewGroup tabs = ((PopupWindow) field(a, "mPopupWindowToolBar")).getContentView().findViewById(R.id.list_pop);
        tabs.getChildAt(1).performClick();
        Wait.until(() -> { try { return marks(a).equals("[5]"); } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals("张伟拜访总结", new JSONObject((String) dayList(a, first.plusDays(4)).getAdapter().getItem(0)).getString("subject"));
    }

    @Test
    public void addOpenAndRoutePlan() throws Exception {
        schedule("拜访甲", today, today, "1");
        ScheduleActivity a = calendar(app, "[" + today.getDayOfMonth() + "]");
        ListView rows = dayList(a, today);
        rows.performItemClick(null, 0, 0);
        Intent view = waitStarted(a);
        assertEquals(FormActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("scheduleMView", view.getStringExtra("VIEW_ID"));
        assertEquals("拜访甲", new JSONObject(view.getStringExtra("FORM_VALUES")).getString("subject"));

        ListView ops = ((PopupWindow) field(a, "operationViewPop")).getContentView().findViewById(R.id.list);
        ops.performItemClick(null, 1, 1); // route plan of the day's schedules
        Intent route = waitStarted(a);
        assertEquals(BaiduRoutePlanActivity.class.getName(), route.getComponent().getClassName());
        Activity r = Robolectric.buildActivity(BaiduRoutePlanActivity.class, route).setup().get();
        assertEquals(1, ((ListView) r.findViewById(R.id.route_list)).getAdapter().getCount());

        // add: the new schedule spans the selected day, or today once the selected day has passed
        dayList(a, today.minusDays(1));
        ops.performItemClick(null, 0, 0);
        JSONObject values = new JSONObject(waitStarted(a).getStringExtra("FORM_VALUES"));
        assertEquals(today + "T00:00:00", values.getString("planStartDate"));
        assertEquals(today + "T23:59:59", values.getString("planEndDate"));
        dayList(a, today.plusDays(1));
        ops.performItemClick(null, 0, 0);
        Intent add = waitStarted(a);
        assertEquals("scheduleMAdd", add.getStringExtra("VIEW_ID"));
        assertEquals(today.plusDays(1) + "T00:00:00", new JSONObject(add.getStringExtra("FORM_VALUES")).getString("planStartDate"));
    }

    private static Intent waitStarted(Activity a) {
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void visitPlanListsTheDaysFollowUps() throws Exception {
        ListActivity2 list = WorkTabTestBase.listFromMenu("客户跟进");
        Wait.until(() -> list.findViewById(R.id.operation_view) != null && AuditTaskTest.texts(list.findViewById(R.id.operation_view)).contains("面向客户计划"));
        list.findViewById(R.id.right_layout).performClick();
        ViewGroup ops = list.findViewById(R.id.operation_view);
        AuditActionsTest.click(ops, "面向客户计划");
        Intent plan = waitStarted(list);
        assertEquals(Schedule2Activity.class.getName(), plan.getComponent().getClassName());
        Activity s = Robolectric.buildActivity(Schedule2Activity.class, plan).setup().get();
        ListView rows = s.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null);
        assertEquals(1, rows.getAdapter().getCount()); // follow-up 21: next visit today, mine
        assertFalse(rows.getAdapter().getItem(0).toString().isEmpty());
    }
}
