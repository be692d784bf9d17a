package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.google.zxing.activity.CaptureActivity;
import com.talvidor.crmv.activity.AttendenceActivity;
import com.talvidor.crmv.activity.EmpLocusActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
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
        assertEquals(3, work.getCount());
        String[] titles = {"销售管理", "日常办公", "快捷操作"};
        int[] sizes = {8, 4, 4};
        for (int i = 0; i < 3; i++) {
            WorkMenuGroupModel g = (WorkMenuGroupModel) work.getItem(i);
            assertEquals(titles[i], g.getTitle());
            assertEquals(sizes[i], g.getMenuList().size());
        }
        // the pending-task item carries the number of open tasks (myTaskWF/list taskType=2) as its badge
        WorkMenuModel tasks = ((WorkMenuGroupModel) work.getItem(1)).getMenuList().get(1);
        Wait.until(() -> tasks.getRecordsNum() == 1);
        assertEquals("1", ((android.widget.TextView) ((View) text(group(work, 1), "待办任务").getParent()).findViewById(R.id.records_num_text_view)).getText().toString());
        // the menu is kept for offline use
        assertEquals(16, InternalStorageHelper.INSTANCE.readWorkDataFile(app).size());
        // the support tab: one untitled group holding every item
        ListAdapter support = menu(3);
        assertEquals(1, support.getCount());
        assertEquals(16, ((WorkMenuGroupModel) support.getItem(0)).getMenuList().size());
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
