package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.ScheduleActivity;
import com.talvidor.crmv.viewModels.WorkbenchItemBarChartModel;
import com.talvidor.crmv.viewModels.WorkbenchItemFunnelChartModel;
import com.talvidor.crmv.viewModels.WorkbenchItemGaguesChartModel;
import com.talvidor.crmv.viewModels.WorkbenchItemLineChartModel;
import com.talvidor.crmv.viewModels.WorkbenchItemNewBulletinModel;
import com.talvidor.crmv.viewModels.WorkbenchItemPlainModel;
import com.talvidor.crmv.viewModels.WorkbenchItemProportionModel;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The workbench tab from userPortal/mobileShowPortal: each region kind shows its endpoint's data; items drill down to lists. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchTabTest extends WorkTabTestBase {

    private ListView list() {
        ListView lv = tab(0).getView().findViewById(R.id.list_view);
        Wait.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 6
                && !((WorkbenchItemPlainModel) lv.getAdapter().getItem(4)).getItemList().isEmpty()
                && ((WorkbenchItemPlainModel) lv.getAdapter().getItem(5)).getItemList().size() == 1
                && !((WorkbenchItemProportionModel) lv.getAdapter().getItem(2)).getItemList().isEmpty()
                && !((WorkbenchItemNewBulletinModel) lv.getAdapter().getItem(3)).getTitle().isEmpty());
        return lv;
    }

    private View row(ListView lv, int position) {
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void eachRegionKindShowsItsData() {
        ListView lv = list();
        // agency: counts of the stored records matching each item's condition (3 unread notifications)
        View agency = row(lv, 0);
        assertEquals("3", ((android.widget.TextView) ((ViewGroup) text(agency, "未读消息").getParent()).getChildAt(0)).getText().toString());
        // workBrief: records created this month per module; monthStat: the same with the change against last month
        assertNotNull(text(row(lv, 1), "客户"));
        WorkbenchItemProportionModel month = (WorkbenchItemProportionModel) lv.getAdapter().getItem(2);
        assertEquals("客户", month.getItemList().get(0).getTitle());
        assertNotNull(text(row(lv, 2), "客户"));
        // latestBulletinList: the newest bulletin
        assertNotNull(text(row(lv, 3), "新版支持工作台统计与快捷新增。"));
        // customUserPortalAgency: details counted by their own conditions (one key customer, one visit)
        View custom = row(lv, 4);
        assertNotNull(text(custom, "重点客户"));
        assertNotNull(text(custom, "拜访跟进"));
        assertEquals("1", ((WorkbenchItemPlainModel) lv.getAdapter().getItem(4)).getItemList().get(0).getNumber());

        // the chart tab: aim bars, the year's monthly trend, the opportunity funnel by stage and the dashboard gauge
        text(tab(0).getView().findViewById(R.id.title_view), "图表").performClick();
        Wait.until(() -> lv.getAdapter().getCount() == 5
                && ((WorkbenchItemBarChartModel) lv.getAdapter().getItem(0)).getItemList().size() == 2
                && ((WorkbenchItemLineChartModel) lv.getAdapter().getItem(1)).getItemList().size() == 12
                && ((WorkbenchItemFunnelChartModel) lv.getAdapter().getItem(2)).getItemList().size() == 3
                && ((WorkbenchItemFunnelChartModel) lv.getAdapter().getItem(2)).getFilterConditionList().size() == 1
                && ((WorkbenchItemGaguesChartModel) lv.getAdapter().getItem(3)).getWancheng() > 0);
        WorkbenchItemBarChartModel bar = (WorkbenchItemBarChartModel) lv.getAdapter().getItem(0);
        assertEquals(500000.0, bar.getItemList().get(0).getValue(), 0.1);
        assertEquals(200250.0, bar.getItemList().get(1).getValue(), 0.1);
        WorkbenchItemLineChartModel trend = (WorkbenchItemLineChartModel) lv.getAdapter().getItem(1);
        assertEquals(200250.0, trend.getItemList().get(java.time.LocalDate.now().getMonthValue() - 1).getValue(), 0.1);
        WorkbenchItemFunnelChartModel funnel = (WorkbenchItemFunnelChartModel) lv.getAdapter().getItem(2);
        assertEquals("初步接洽", funnel.getItemList().get(0).getTitle());
        assertEquals(2.0, funnel.getItemList().get(0).getValue(), 0.01);
        WorkbenchItemGaguesChartModel gauge = (WorkbenchItemGaguesChartModel) lv.getAdapter().getItem(3);
        assertEquals(6000000.0, gauge.getMubiao(), 0.1);
        assertEquals(3.34, gauge.getValue(), 0.001);
        for (int i = 0; i < 4; i++) assertNotNull(row(lv, i));
        // customUserPortalWebPage: its configured page loads under the title
        com.talvidor.crmv.views.WorkbenchItemWebChartView web = (com.talvidor.crmv.views.WorkbenchItemWebChartView) row(lv, 4);
        assertNotNull(text(web, "网页报表"));
        assertEquals("https://report.example/chart", org.robolectric.Shadows.shadowOf(web.getWebView()).getLastLoadedUrl());
        text(tab(0).getView().findViewById(R.id.title_view), "工作台").performClick();
        assertEquals(6, lv.getAdapter().getCount());
    }

    @Test
    public void itemsDrillDownToTheirLists() throws Exception {
        ListView lv = list();
        // a plain item opens its module's list with the region's search conditions, without a custom URL
        Intent follow = tap(row(lv, 0), "今日需跟进客户");
        assertEquals(ListActivity2.class.getName(), follow.getComponent().getClassName());
        assertEquals("customer", follow.getStringExtra("MODULE_ID"));
        assertEquals("customerMList", follow.getStringExtra("VIEW_ID"));
        assertFalse(follow.hasExtra("ENTER_URL"));
        // notify always opens its own list view, without search parameters
        Intent notify = tap(row(lv, 0), "未读消息");
        assertEquals("notifymclist", notify.getStringExtra("VIEW_ID"));
        assertFalse(notify.hasExtra("ENTER_SEARCH_CONDITIONS"));
        // a custom item goes through customUserPortal/commonList with its detail id and its own condition
        Intent custom = tap(row(lv, 4), "重点客户");
        assertTrue(custom.getStringExtra("ENTER_URL").endsWith("customUserPortal/commonList"));
        assertEquals("11", new JSONObject(custom.getStringExtra("ENTER_SEARCH_PARAMETERS")).getString("userPortalDetailId"));
        assertTrue(custom.getStringExtra("ENTER_SEARCH_CONDITIONS").contains("customerType"));
        // 今日日程 lists today's schedules: a row opens the schedule form, "更多" the schedule calendar
        View today = row(lv, 5);
        today.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        today.layout(0, 0, today.getMeasuredWidth(), today.getMeasuredHeight());
        Intent schedule = tap(today, "拜访华东精密");
        assertEquals(FormActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("scheduleMView", schedule.getStringExtra("VIEW_ID"));
        assertEquals("31", new JSONObject(schedule.getStringExtra("FORM_VALUES")).getString("id"));
        Intent calendar = tap(today, "更多");
        assertEquals(ScheduleActivity.class.getName(), calendar.getComponent().getClassName());
        assertTrue(calendar.getBooleanExtra("ISHOME", false));
        // a monthStat item opens its module's list
        Intent month = tap(row(lv, 2), "联系人");
        assertEquals("contact", month.getStringExtra("MODULE_ID"));
        assertEquals("contactMList", month.getStringExtra("VIEW_ID"));
    }

    @Test
    public void todayScheduleShowsItsListInARowReusedFromAGrid() {
        ListView lv = list();
        View today = lv.getAdapter().getView(5, row(lv, 0), lv); // the list recycles the agency grid's row
        today.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        today.layout(0, 0, today.getMeasuredWidth(), today.getMeasuredHeight());
        assertNotNull(text(today, "拜访华东精密"));
        assertNull(text(today, "未读消息"));
    }

    /** The number shown above an item's title. */
    private static String number(View region, String title) {
        return ((android.widget.TextView) ((ViewGroup) text(region, title).getParent()).getChildAt(0)).getText().toString();
    }

    /** Opens the list an item drills down to and waits until it holds as many rows as the item counts. */
    private static void listHolds(Intent drillDown, String count) {
        ListActivity2 a = Robolectric.buildActivity(ListActivity2.class, drillDown).setup().get();
        ListView rows = a.findViewById(R.id.list_view);
        Wait.until(() -> "0".equals(count) ? a.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE
                : rows.getAdapter() != null && String.valueOf(rows.getAdapter().getCount()).equals(count));
    }

    @Test
    public void drillDownListsHoldWhatTheNumbersCount() {
        ListView lv = list();
        // agency items by their own conditions (customers to follow up today, unread notifications), the brief's customers of this month
        for (String item : new String[] {"今日需跟进客户", "未读消息"}) listHolds(tap(row(lv, 0), item), number(row(lv, 0), item));
        listHolds(tap(row(lv, 1), "客户"), number(row(lv, 1), "客户"));
    }

    @Test
    public void filterReloadsTheRegion() {
        ListView lv = list();
        // 本月统计 with "today" picked (and the department picker from dept/getCurrAndSubDeptsTree): counted again against yesterday
        WorkbenchItemProportionModel month = (WorkbenchItemProportionModel) lv.getAdapter().getItem(2);
        assertEquals(2, month.getFilterConditionList().size());
        assertEquals(3, ((com.talvidor.crmv.viewModels.FilterItemChooseModel) month.getFilterConditionList().get(1)).getOptionList().size());
        month.getFilterConditionList().get(0).selectOption(0, true);
        text(row(lv, 2), "确定").performClick();
        Wait.until(() -> "TODAY".equals(month.getSearchParameters().get("searchParam")) && "0".equals(month.getItemList().get(0).getNumber()));
        assertEquals("-100%", month.getItemList().get(0).getSubtitle());
        assertFalse(month.getItemList().get(0).isUp());
    }

    @Test
    public void monthStatCountsThePickedDepartment() {
        for (String owner : new String[]{"3", "1"}) { // 李娜 of 客服部, the admin of 销售部
            java.util.Map<String, Object> p = new java.util.HashMap<>();
            p.put("name", "部门统计客户" + owner);
            p.put("owner", owner);
            assertTrue(ServerRoundTripTest.post(com.talvidor.crmv.helper.UrlHelper.INSTANCE.insertRecordUrl("customer"), p).optBoolean("success"));
        }
        ListView lv = list();
        WorkbenchItemProportionModel month = (WorkbenchItemProportionModel) lv.getAdapter().getItem(2);
        month.getFilterConditionList().get(1).selectOption(2, true);
        text(row(lv, 2), "确定").performClick();
        Wait.until(() -> "3".equals(month.getSearchParameters().get("deptId")) && "1".equals(month.getItemList().get(0).getNumber()));
    }

    @Test
    public void pickedDateRangeReloadsTheRegion() {
        ListView lv = list();
        WorkbenchItemPlainModel brief = (WorkbenchItemPlainModel) lv.getAdapter().getItem(1);
        assertFalse("0".equals(brief.getItemList().get(0).getNumber()));
        // 工作简报's time range: tap the end date, pick 2000-01-02 in SelectDateActivity, confirm the filter
        View row = row(lv, 1);
        ListView filter = row.findViewById(R.id.filter_list_view);
        View range = filter.getAdapter().getView(0, null, filter);
        text(range, com.talvidor.crmv.helper.LanguagesHelper.INSTANCE.getSearchEndDate()).performClick();
        Intent pick = org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        com.talvidor.crmv.activity.SelectDateActivity select = Robolectric.buildActivity(com.talvidor.crmv.activity.SelectDateActivity.class, pick).setup().get();
        ((android.widget.DatePicker) select.findViewById(R.id.date_picker)).updateDate(2000, 0, 2);
        select.findViewById(R.id.confirm_text_view).performClick();
        org.robolectric.Shadows.shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(select).getResultIntent());
        text(row, "确定").performClick();
        // nothing was created up to that day
        Wait.until(() -> "0".equals(brief.getItemList().get(0).getNumber()));
    }
}
