package com.talvidor.crmv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.helper.UrlHelper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The record list (ListActivity2) as the work menu and the form open it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest extends ListTestBase {

    private ListView rows(Activity a, int expected) {
        ListView list = a.findViewById(R.id.list_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == expected);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    private int total(String module) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("limit", -1);
        return ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl(module, ""), p).getInt("total");
    }

    private static View child(ViewGroup g, String text) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
            if (v instanceof ViewGroup) { View c = child((ViewGroup) v, text); if (c != null) return c; }
        }
        return null;
    }

    private static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        d.findViewById(R.id.alert_positive_text_view).performClick();
    }

    @Test
    public void listShowsRowsSummaryAndEmptyViewAdd() {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        ListView list = rows(a, 3);
        assertNotNull(child(a.findViewById(R.id.list_header_bar), "3"));
        // rows newest first; the key customer (id 1, last) takes the view's row colour
        com.talvidor.crmv.viewModels.ListListItemModel last = (com.talvidor.crmv.viewModels.ListListItemModel) list.getAdapter().getItem(2);
        assertEquals("1", last.getData().optString("id"));
        assertEquals(android.graphics.Color.parseColor("#E64340"), last.getRowColor());
        assertEquals(0, ((com.talvidor.crmv.viewModels.ListListItemModel) list.getAdapter().getItem(0)).getRowColor());
        assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());

        EditText search = a.findViewById(R.id.list_search_view).findViewById(R.id.search_edit_text);
        search.setText("没有这个客户");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(a, 0);
        View empty = a.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        child((ViewGroup) empty, "新增").performClick();
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("customer", form.getStringExtra("MODULE_ID"));
    }

    /** The title button's operation panel offers the menu's add; the new record's form submits and the list shows it. */
    @Test
    public void addFromTheOperationPanel() {
        ListActivity2 a = open(menuIntent("contract", "contract", "122", "合同"));
        rows(a, 4);
        a.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        child(a.findViewById(R.id.operation_view), "新增").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("contractMAdd", started.intent.getStringExtra("VIEW_ID"));
        FormActivity form = org.robolectric.Robolectric.buildActivity(FormActivity.class, started.intent).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        FormActivityTest.type(form, "合同名称", "列表新增合同");
        FormActivityTest.submit(form);
        FormActivityTest.choose("提交");
        Wait.until(form::isFinishing);
        shadowOf(a).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ListView list = rows(a, 5);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < 5; i++) names.add(((com.talvidor.crmv.viewModels.ListListItemModel) list.getAdapter().getItem(i)).getData().optString("name"));
        assertTrue(names.toString(), names.contains("列表新增合同"));
    }

    @Test
    public void loadsMoreUntilTotalThenStops() throws Exception {
        for (int i = 0; i < 9; i++) {
            Map<String, Object> rec = new HashMap<>();
            rec.put("name", "分页客户" + i);
            rec.put("moduleId", "customer");
            assertTrue(ServerRoundTripTest.post(UrlHelper.INSTANCE.getNormalUrl("customer/insert"), rec).getBoolean("success"));
        }
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        ListView list = rows(a, 10);
        ViewGroup refresh = a.findViewById(R.id.list_refresh_layout);
        pullUp(list, refresh);
        rows(a, 12);
        java.lang.reflect.Field f = refresh.getClass().getDeclaredField("enableLoadMore");
        f.setAccessible(true);
        assertFalse(f.getBoolean(refresh));
    }

    private void pullUp(ListView list, ViewGroup refresh) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f, y = refresh.getHeight() - 5;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchParametersCarryPagingSortMenuRuleAndSearch() throws Exception {
        ListActivity2 a = open(menuIntent("customer", "customer", "102", "重点客户"));
        rows(a, 1);
        EditText search = a.findViewById(R.id.list_search_view).findViewById(R.id.search_edit_text);
        search.setText("华东");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(a, 1);
        Method m = ListActivity2.class.getDeclaredMethod("getSearchParameters");
        m.setAccessible(true);
        Map<String, Object> p = (Map<String, Object>) m.invoke(a);
        assertEquals(1, p.get("page"));
        assertEquals(0, p.get("start"));
        assertEquals(10, p.get("limit"));
        assertEquals("dateCreated", p.get("sort"));
        assertEquals("DESC", p.get("dir"));
        assertEquals("customer", p.get("moduleId"));
        assertEquals("customer", p.get("module_id"));
        assertEquals("华东", p.get("searchValue"));
        JSONArray conds = new JSONArray((String) p.get("searchCondition"));
        assertEquals(1, conds.length());
        assertEquals("customerType", conds.getJSONObject(0).getString("searchFieldName"));
    }

    @Test
    public void searchByTextAndFieldNarrowsRows() {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        rows(a, 3);
        a.findViewById(R.id.search_layout).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_search_view).getVisibility());
        EditText search = a.findViewById(R.id.list_search_view).findViewById(R.id.search_edit_text);
        search.setText("超市");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(a, 1);
        // the second search item is the first dictionary text field (customer name): an ilike condition
        child(a.findViewById(R.id.field_layout), "客户名称").performClick();
        search.setText("有限公司");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(a, 2);
    }

    @Test
    public void filterPanelSelectsByOption() {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        rows(a, 3);
        a.findViewById(R.id.filter_layout).performClick();
        View filter = a.findViewById(R.id.filter_view);
        assertEquals(View.VISIBLE, filter.getVisibility());
        ListView items = filter.findViewById(R.id.filter_list_view);
        View type = items.getAdapter().getView(1, null, items);
        child((ViewGroup) type, "普通客户").performClick();
        View industry = items.getAdapter().getView(2, null, items);
        child((ViewGroup) industry, "互联网").performClick();
        filter.findViewById(R.id.confirm_text_view).performClick();
        ListView list = rows(a, 1);
        assertEquals("2", ((com.talvidor.crmv.viewModels.ListListItemModel) list.getAdapter().getItem(0)).getData().optString("id"));
    }

    /** 重置 clears the panel's choices once: a custom date range picked after it still filters the list. */
    @Test
    public void customRangeAfterResetFilters() {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        rows(a, 3);
        a.findViewById(R.id.filter_layout).performClick();
        View filter = a.findViewById(R.id.filter_view);
        ListView items = filter.findViewById(R.id.filter_list_view);
        child((ViewGroup) items.getAdapter().getView(1, null, items), "普通客户").performClick();
        filter.findViewById(R.id.confirm_text_view).performClick();
        rows(a, 1);
        a.findViewById(R.id.filter_layout).performClick();
        filter.findViewById(R.id.reset_text_view).performClick();
        rows(a, 3);
        a.findViewById(R.id.filter_layout).performClick();
        child((ViewGroup) items.getAdapter().getView(3, null, items), com.talvidor.crmv.helper.LanguagesHelper.INSTANCE.getSearchStartDate()).performClick();
        View picker = a.findViewById(R.id.date_picker_view);
        java.time.LocalDate from = java.time.LocalDate.now().minusDays(2); // customers were created 20, 5 and 1 days ago
        ((android.widget.DatePicker) picker.findViewById(R.id.date_picker)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.findViewById(R.id.confirm_text_view).performClick();
        items.measure(0, 0);
        items.layout(0, 0, 1080, 4000); // the panel redraws its rows
        filter.findViewById(R.id.confirm_text_view).performClick();
        Wait.until(() -> ((ListView) a.findViewById(R.id.list_view)).getAdapter().getCount() == 1
                && "3".equals(((com.talvidor.crmv.viewModels.ListListItemModel) ((ListView) a.findViewById(R.id.list_view)).getAdapter().getItem(0)).getData().optString("id")));
    }

    @Test
    public void pickReturnsOneOrSeveralRecordsToTheCaller() throws Exception {
        ListActivity2 single = open(new Intent(app, ListActivity2.class).putExtra("MODULE_ID", "customer")
                .putExtra("VIEW_ID", "customerMList").putExtra("SELECT_TYPE", 1));
        ListView list = rows(single, 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(single.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
        String picked = shadowOf(single).getResultIntent().getStringExtra("RECORD_DATA");
        assertFalse(new JSONObject(picked).optString("name").isEmpty());

        ListActivity2 multi = open(new Intent(app, ListActivity2.class).putExtra("MODULE_ID", "customer")
                .putExtra("VIEW_ID", "customerMList").putExtra("SELECT_TYPE", 2).putExtra("ENTER_FIELD_LABEL", "客户"));
        list = rows(multi, 3);
        assertEquals(View.VISIBLE, multi.findViewById(R.id.batch_operation_view).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 0);
        multi.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        assertTrue(multi.isFinishing());
        assertEquals(2, new JSONArray(shadowOf(multi).getResultIntent().getStringExtra("FIELD_VALUE")).length());
    }

    @Test
    public void batchDeleteRemovesTheSelectedRows() throws Exception {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        ListView list = rows(a, 3);
        child(a.findViewById(R.id.operation_view), "删除").performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.batch_operation_view).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        a.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        confirmDialog();
        rows(a, 1);
        assertEquals(1, total("customer"));
        assertEquals(View.GONE, a.findViewById(R.id.batch_operation_view).getVisibility());
    }

    @Test
    public void batchTransferOpensTheOwnerFormAndSetsTheOwner() throws Exception {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        ListView list = rows(a, 3);
        child(a.findViewById(R.id.operation_view), "转移").performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        a.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals("customerMTransferObject", form.getStringExtra("VIEW_ID"));
        JSONArray ids = new JSONObject(form.getStringExtra("ENTER_SUBMIT_PARAMETERS")).getJSONArray("customerIds");
        Map<String, Object> p = new HashMap<>();
        p.put("customerIds", ids.toString());
        p.put("owner", "2");
        assertTrue(ServerRoundTripTest.post(form.getStringExtra("ENTER_URL"), p).getBoolean("success"));
        Map<String, Object> q = new HashMap<>();
        q.put("id", ids.getString(0));
        assertEquals("张伟", ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), q).getJSONArray("data").getJSONObject(0).getJSONObject("owner").getString("name"));
    }

    @Test
    public void summaryHeaderSumsTheViewsFieldsOverTheFilteredRecords() {
        ListActivity2 a = open(menuIntent("contract", "contract", "122", "合同"));
        rows(a, 4);
        ViewGroup header = a.findViewById(R.id.list_header_bar);
        Wait.until(() -> child(header, "总金额(万)") != null);
        assertNotNull(child(header, String.format("%.2f", (120000 + 80000 + 250 + 8000) / 10000.0)));
        EditText search = a.findViewById(R.id.list_search_view).findViewById(R.id.search_edit_text);
        search.setText("网络");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(a, 2);
        Wait.until(() -> child(header, "8.80") != null && child(header, "2") != null);
    }

    @Test
    public void batchCompleteTaskOpensTheFormWithTheTaskIds() throws Exception {
        ListActivity2 a = open(menuIntent("install_task", "installTask", "110", "安装任务"));
        ListView list = (ListView) a.findViewById(R.id.list_view);
        Wait.until(() -> list.getChildCount() > 0);
        child(a.findViewById(R.id.operation_view), "完成任务").performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        a.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals("installTaskMAdd", form.getStringExtra("VIEW_ID"));
        assertEquals(2, form.getIntExtra("FORM_OPERATION_TYPE", 0));
        JSONArray ids = new JSONObject(form.getStringExtra("ENTER_SUBMIT_PARAMETERS")).getJSONArray("taskIds");
        Map<String, Object> p = new HashMap<>();
        p.put("taskIds", ids.toString());
        p.put("receiveState", "完成");
        assertTrue(ServerRoundTripTest.post(form.getStringExtra("ENTER_URL"), p).getBoolean("success"));
        Map<String, Object> q = new HashMap<>();
        q.put("id", ids.getString(0));
        assertEquals("完成", ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("install_task", ""), q).getJSONArray("data").getJSONObject(0).getString("receiveState"));
    }

    @Test
    public void leftSwipeDeleteRemovesTheRow() throws Exception {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        ListView list = rows(a, 3);
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f, right = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 10; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * 40, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, right - 400, y, 0));
        // the menu holds update then delete, each 80dp wide, at the row's right end: tap the last one
        float x = list.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, x, y, 0));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        confirmDialog();
        rows(a, 2);
        assertEquals(2, total("customer"));
    }

    @Test
    public void quickSwitchAndMenuSwitchReloadTheList() {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        rows(a, 3);
        a.findViewById(R.id.switch_layout).performClick();
        View quick = a.findViewById(R.id.quick_switch_view);
        assertEquals(View.VISIBLE, quick.getVisibility());
        child((ViewGroup) quick, "上海客户").performClick();
        rows(a, 2);
        a.findViewById(R.id.title_view).findViewById(R.id.title_layout).performClick();
        View menus = a.findViewById(R.id.menu_switch_view);
        assertEquals(View.VISIBLE, menus.getVisibility());
        child((ViewGroup) menus, "重点客户").performClick();
        rows(a, 1);
    }

    @Test
    public void batchLabelThenMarkFilter() throws Exception {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        ListView list = rows(a, 3);
        child(a.findViewById(R.id.operation_view), "打标记").performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        a.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        ViewGroup addMark = a.findViewById(R.id.add_mark_view);
        assertEquals(View.VISIBLE, addMark.getVisibility());
        ListView marks = addMark.findViewById(R.id.filter_list_view);
        child((ViewGroup) marks.getAdapter().getView(0, null, marks), "重要").performClick();
        addMark.findViewById(R.id.confirm_text_view).performClick();
        Map<String, Object> p = new HashMap<>();
        p.put("searchLabelCondition", "[重要]");
        for (int i = 0; i < 100 && ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), p).getInt("total") < 2; i++) Thread.sleep(20);

        a.findViewById(R.id.mark_filter_layout).performClick();
        ViewGroup markFilter = a.findViewById(R.id.filter_mark_view);
        assertEquals(View.VISIBLE, markFilter.getVisibility());
        marks = markFilter.findViewById(R.id.filter_list_view);
        child((ViewGroup) marks.getAdapter().getView(0, null, marks), "重要").performClick();
        markFilter.findViewById(R.id.confirm_text_view).performClick();
        rows(a, 2);
    }

    @Test
    public void batchUpdateOpensTheBatchFormWithTheIds() throws Exception {
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户"));
        ListView list = rows(a, 3);
        child(a.findViewById(R.id.operation_view), "批量修改").performClick();
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 0);
        a.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(4, form.getIntExtra("FORM_OPERATION_TYPE", 0));
        assertEquals("customerMBatchEdit", form.getStringExtra("VIEW_ID"));
        JSONArray ids = new JSONArray(new JSONObject(form.getStringExtra("ENTER_SUBMIT_PARAMETERS")).getString("ids"));
        assertEquals("[\"3\",\"1\"]", ids.toString());
    }

    @Test
    public void notifyToReadAndAllRead() throws Exception {
        ListActivity2 a = open(menuIntent("notify", "notify", "108", "消息"));
        ListView list = rows(a, 4);
        child(a.findViewById(R.id.operation_view), "标为已读").performClick();
        list.performItemClick(list.getChildAt(1), 1, 0);
        a.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        Map<String, Object> unread = new HashMap<>();
        unread.put("isRead", "false");
        for (int i = 0; i < 100 && ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("notify", ""), unread).getInt("total") > 2; i++) Thread.sleep(20);
        assertEquals(2, ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("notify", ""), unread).getInt("total"));

        child(a.findViewById(R.id.operation_view), "全部已读").performClick();
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_text_view) != null);
        confirmDialog();
        for (int i = 0; i < 100 && ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("notify", ""), unread).getInt("total") > 0; i++) Thread.sleep(20);
        assertEquals(0, ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("notify", ""), unread).getInt("total"));
    }

    @Test
    public void myPickShowsTotalsAndSwitchesTask() throws Exception {
        // the work menu lists both task modules (WorkFragment hands menu/wbwywork to ModuleHelper)
        java.util.List<JSONObject> menu = java.util.Arrays.asList(new JSONObject().put("moduleId", "install_task"), new JSONObject().put("moduleId", "repair_task"));
        java.util.List<JSONObject> menuBefore = com.talvidor.crmv.helper.ModuleHelper.INSTANCE.getMenuList();
        com.talvidor.crmv.helper.ModuleHelper.INSTANCE.setMenuList(menu);
        try {
        ListActivity2 a = open(new Intent(app, ListActivity2.class).putExtra("MODULE_ID", "installTask").putExtra("VIEW_ID", "installTaskMList")
                .putExtra("ENTER_TITLE", "我的领单").putExtra("MENU_ID", "112").putExtra("IS_MY_PICK", true));
        rows(a, 2);
        ViewGroup header = a.findViewById(R.id.my_pick_header_view);
        assertEquals(View.VISIBLE, header.getVisibility());
        Wait.until(() -> ((TextView) header.getChildAt(1)).getText().toString().endsWith("(1)"));
        assertTrue(((TextView) header.getChildAt(0)).getText().toString().endsWith("(2)"));
        header.getChildAt(1).performClick();
        ListView list = rows(a, 1);
        assertEquals("81", ((com.talvidor.crmv.viewModels.ListListItemModel) list.getAdapter().getItem(0)).getData().optString("id"));
        } finally {
            com.talvidor.crmv.helper.ModuleHelper.INSTANCE.setMenuList(menuBefore);
        }
    }

    @Test
    public void scanLooksUpTheDevice() {
        ListActivity2 a = open(menuIntent("repair_task", "repairTask", "111", "维修任务"));
        rows(a, 3);
        child(a.findViewById(R.id.operation_view), "扫一扫").performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(com.google.zxing.activity.CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "DEV-002"));
        ListView list = rows(a, 1);
        assertEquals("82", ((com.talvidor.crmv.viewModels.ListListItemModel) list.getAdapter().getItem(0)).getData().optString("id"));
    }

    @Test
    public void offlineListReadsSqliteAndReloadsWhenTheNetworkReturns() throws Exception {
        // what the offline download (Mine) keeps: the module metadata and the list rows in SQLite
        java.util.concurrent.atomic.AtomicReference<Object> module = new java.util.concurrent.atomic.AtomicReference<>();
        com.talvidor.crmv.helper.ModuleHelper.INSTANCE.getModule(app, "customer", m -> { module.set(m); return kotlin.Unit.INSTANCE; });
        Wait.until(() -> module.get() != null);
        JSONObject stored = ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), new HashMap<>());
        com.talvidor.crmv.helper.SQLManger sql = com.talvidor.crmv.helper.SQLManger.INSTANCE;
        sql.initCreateTable(app);
        assertTrue(sql.creatTable("CREATE TABLE IF NOT EXISTS customermlist(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,key TEXT,data TEXT,total TEXT,summary TEXT,recordId TEXT NOT NULL)"));
        java.util.List<JSONObject> data = new java.util.ArrayList<>();
        for (int i = 0; i < stored.getJSONArray("data").length(); i++) data.add(stored.getJSONArray("data").getJSONObject(i));
        sql.batchInsertListData(data, "3", "[]", "customermlist",
                java.util.Collections.singletonList(new JSONObject().put("name", "name")));
        Map<String, Object> rec = new HashMap<>();
        rec.put("name", "联网后新增客户");
        rec.put("moduleId", "customer");
        ServerRoundTripTest.post(UrlHelper.INSTANCE.getNormalUrl("customer/insert"), rec);

        // the account works offline and the network is gone
        com.talvidor.crmv.helper.LoginHelper login = com.talvidor.crmv.helper.LoginHelper.INSTANCE;
        JSONObject account = login.accountModel().getAccount();
        com.talvidor.crmv.dataModels.LoginAccountModel before = login.accountModel();
        login.setAccountModel(new com.talvidor.crmv.dataModels.LoginAccountModel(new JSONObject().put("data", new JSONObject(account.toString()).put("isOffline", true))));
        try {
        com.talvidor.crmv.helper.SharedPreferencesHelper.INSTANCE.putOfflineModule(app, "[\"customer\"]");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ListActivity2 a = open(menuIntent("customer", "customer", "101", "客户").putExtra("VIEW_ID", "customermlist"));
        rows(a, 3);
        EditText search = a.findViewById(R.id.list_search_view).findViewById(R.id.search_edit_text);
        search.setText("嘉禾");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        rows(a, 1);

        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        rows(a, 4);
        } finally {
            login.setAccountModel(before);
        }
    }
}
