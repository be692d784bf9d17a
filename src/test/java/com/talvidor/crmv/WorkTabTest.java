package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.google.zxing.activity.CaptureActivity;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.EmpLocusActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.activity.OutsideRecordActivity;
import com.talvidor.crmv.activity.Schedule2Activity;
import com.talvidor.crmv.activity.ScheduleActivity;
import com.talvidor.crmv.activity.WebViewActivity;
import com.talvidor.crmv.activity.WorkAttendanceActivity;
import com.talvidor.crmv.activity.SchedulingAttendanceActivity;
import com.talvidor.crmv.activity.OutworkerClockInActivity;
import com.talvidor.crmv.activity.ClockInBrowseActivity;
import com.talvidor.crmv.activity.GGShowPowerViewController;
import com.talvidor.crmv.helper.InternalStorageHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.UrlHelper;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import com.talvidor.crmv.viewModels.WorkMenuGroupModel;
import com.talvidor.crmv.viewModels.WorkMenuModel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Work (menu/wbwywork) and Support (menu/work) tabs: grouped menus, the pending count, and where each menu item goes. */
@RunWith(RobolectricTestRunner.class)
public class WorkTabTest extends WorkTabTestBase {

    private ListAdapter menu(int tab) {
        ListView lv = tab(tab).getView().findViewById(R.id.list_view);
        Wait.until(() -> lv.getAdapter() != null && groups(lv.getAdapter()).getCount() > 0);
        return groups(lv.getAdapter());
    }

    private View group(ListAdapter groups, int position) {
        return groups.getView(position, null, tab(2).getView().findViewById(R.id.list_view));
    }

    @Test
    public void menusGroupedWithPendingCount() {
        ListAdapter work = menu(2);
        assertEquals(4, work.getCount());
        String[] titles = {"销售管理", "日常办公", "快捷操作", "服务管理"};
        int[] sizes = {8, 4, 4, 4};
        for (int i = 0; i < 4; i++) {
            WorkMenuGroupModel g = (WorkMenuGroupModel) work.getItem(i);
            assertEquals(titles[i], g.getTitle());
            assertEquals(sizes[i], g.getMenuList().size());
        }
        // the pending-task item carries the number of open tasks (myTaskWF/list taskType=2) as its badge
        WorkMenuModel tasks = ((WorkMenuGroupModel) work.getItem(1)).getMenuList().get(1);
        Wait.until(() -> tasks.getRecordsNum() == 1);
        assertEquals("1", ((android.widget.TextView) ((View) text(group(work, 1), "待办任务").getParent()).findViewById(R.id.records_num_text_view)).getText().toString());
        // the menu is kept for offline use
        assertEquals(20, InternalStorageHelper.INSTANCE.readWorkDataFile(app).size());
        // the support tab: one untitled group holding every item
        ListAdapter support = menu(3);
        assertEquals(1, support.getCount());
        assertEquals(16, ((WorkMenuGroupModel) support.getItem(0)).getMenuList().size());
    }

    /** 我的领单 from the work menu: the install task list of the tasks waiting for me, under both tasks' totals. */
    private ListActivity2 myPick() {
        Intent pick = tap(group(menu(2), 3), "我的领单");
        assertEquals("installTask", pick.getStringExtra("MODULE_ID"));
        assertTrue(pick.getBooleanExtra("IS_MY_PICK", false));
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, pick).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2 && pickTotals(list).equals("安装任务(2)维修任务(1)"));
        return list;
    }

    private static String pickTotals(ListActivity2 list) {
        ViewGroup header = list.findViewById(R.id.my_pick_header_view);
        return ((TextView) header.getChildAt(0)).getText() + "" + ((TextView) header.getChildAt(1)).getText();
    }

    private static JSONObject task(String id) throws Exception {
        Map<String, Object> q = new HashMap<>();
        q.put("id", id);
        return ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("install_task", ""), q).getJSONArray("data").getJSONObject(0);
    }

    @Test
    public void myPickBatchReceiveTakesTheTasksOffThePick() throws Exception {
        ListActivity2 list = myPick();
        ListView rows = list.findViewById(R.id.list_view);
        text(list.findViewById(R.id.operation_view), "接单").performClick();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        list.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        ShowRecordBaseTest.confirm();
        Wait.until(() -> rows.getAdapter().getCount() == 1 && pickTotals(list).startsWith("安装任务(1)"));
        assertFalse(task("71").getBoolean("myConfirm"));
        assertEquals(1, task("71").getInt("receiveState"));
    }

    @Test
    public void myPickRefuseOnTheRecordScreenTakesTheTaskOffThePick() throws Exception {
        ListActivity2 list = myPick();
        ListView rows = list.findViewById(R.id.list_view);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent record = ShowRecordBaseTest.waitStarted(list);
        ShowRecordActivity show = Robolectric.buildActivity(ShowRecordActivity.class, record).setup().get();
        Wait.until(() -> ((TextView) show.findViewById(R.id.record_title_text_view)).getText().length() > 0);
        ShowRecordBaseTest.operate(show, "拒绝任务");
        ShowRecordBaseTest.confirm();
        Wait.until(show::isFinishing);
        shadowOf(list).receiveResult(record, shadowOf(show).getResultCode(), shadowOf(show).getResultIntent());
        Wait.until(() -> rows.getAdapter().getCount() == 1 && pickTotals(list).startsWith("安装任务(1)"));
        assertFalse(task("72").getBoolean("myConfirm"));
        assertEquals(2, task("72").getInt("receiveState"));
    }

    @Test
    public void eachMenuKindOpensItsScreen() {
        ListAdapter work = menu(2);
        Intent list = tap(group(work, 0), "客户");
        assertEquals(ListActivity2.class.getName(), list.getComponent().getClassName());
        assertEquals("customer", list.getStringExtra("MODULE_ID"));
        assertEquals("customerMlist", list.getStringExtra("VIEW_ID"));
        assertEquals("101", list.getStringExtra("MENU_ID"));
        assertEquals("客户", list.getStringExtra("ENTER_TITLE"));
        assertEquals("myTaskWFMlist", tap(group(work, 1), "待办任务").getStringExtra("VIEW_ID"));
        assertEquals(ScheduleActivity.class.getName(), tap(group(work, 1), "日程").getComponent().getClassName());
        // fastMenuType 1: the configured add operation opens the module's add form
        Intent add = tap(group(work, 2), "新增客户");
        assertEquals(FormActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("customermadd", add.getStringExtra("VIEW_ID"));
        assertEquals(1, add.getIntExtra("FORM_OPERATION_TYPE", 0));
        // the visit plan of the customer follow-ups
        Intent plan = tap(group(work, 2), "拜访计划");
        assertEquals(Schedule2Activity.class.getName(), plan.getComponent().getClassName());
        assertEquals(3, plan.getIntExtra("SCHEDULE_TYPE", 0));

        ListAdapter support = menu(3);
        View all = support.getView(0, null, tab(3).getView().findViewById(R.id.list_view));
        assertEquals(AttendenceActivity.class.getName(), tap(all, "考勤数据").getComponent().getClassName());
        Intent punch = tap(all, "考勤签到");
        assertEquals(WorkAttendanceActivity.class.getName(), punch.getComponent().getClassName());
        assertEquals("考勤签到", punch.getStringExtra("ENTER_TITLE"));
        assertEquals(OutsideRecordActivity.class.getName(), tap(all, "外勤记录").getComponent().getClassName());
        assertEquals(EmpLocusActivity.class.getName(), tap(all, "实时轨迹").getComponent().getClassName());
        assertEquals(CaptureActivity.class.getName(), tap(all, "扫一扫").getComponent().getClassName());
        assertEquals("plansummarymlistday", tap(all, "日志").getStringExtra("VIEW_ID"));
        assertEquals(SchedulingAttendanceActivity.class.getName(), tap(all, "排班考勤").getComponent().getClassName());
        assertEquals(OutworkerClockInActivity.class.getName(), tap(all, "外勤打卡").getComponent().getClassName());
        assertEquals(ClockInBrowseActivity.class.getName(), tap(all, "打卡浏览").getComponent().getClassName());
        assertEquals(GGShowPowerViewController.class.getName(), tap(all, "附近客户").getComponent().getClassName());
        // fastMenuType 2: the external link with the token and module id filled in
        Intent link = tap(all, "客户报表");
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://report.example/view?authToken=" + LoginHelper.INSTANCE.getAccountModel().getAuthToken() + "&m=customer",
                link.getStringExtra("ENTER_URL"));
    }

    /** 日志 opens the day reports (the quick switch's first choice); 写日报 writes a new one. */
    @Test
    public void logsShowTheDayReportsAndWriteOne() throws Exception {
        ListActivity2 logs = listFromMenu("日志");
        ListView rows = logs.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        text(logs.findViewById(R.id.operation_view), "写日报").performClick();
        FormActivity form = Robolectric.buildActivity(FormActivity.class, ShowRecordBaseTest.waitStarted(logs)).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        FormActivityTest.type(form, "标题", "嘉禾门店回访");
        FormActivityTest.submit(form);
        Wait.until(form::isFinishing);
        assertEquals("1", FormActivityTest.find("plan_summary", "嘉禾门店回访").getJSONArray("data").getJSONObject(0).getString("reportType"));
    }
}
