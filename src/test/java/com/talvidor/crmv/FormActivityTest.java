package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.views.FormFieldViewNew;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

/** The form screen against the stub server: create and edit a record, the submit rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FormActivityTest extends LoggedInTestBase {
    static ActivityController<FormActivity> last;

    /** The form as ListActivity2 / ShowRecordActivity open it, once its fields are shown. */
    static FormActivity open(String module, String view, int type, String values) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class);
        i.putExtra("MODULE_ID", module);
        i.putExtra("VIEW_ID", view);
        i.putExtra("FORM_OPERATION_TYPE", type);
        i.putExtra("FORM_VALUES", values);
        i.putExtra("ENTER_OPERATION_ID", type == 1 ? module + "_add" : module + "_update");
        last = Robolectric.buildActivity(FormActivity.class, i).setup();
        FormActivity a = last.get();
        Wait.until(() -> a.getListAdapter() != null && a.getListAdapter().getItemCount() > 0);
        return a;
    }

    /** The form a list operation opens, reached from the start: the menu item, then the operation in its list. */
    static FormActivity openFromMenu(String menu, String operation) {
        com.talvidor.crmv.activity.ListActivity2 list = WorkTabTestBase.listFromMenu(menu);
        Wait.until(() -> WorkTabTestBase.text(list.findViewById(R.id.operation_view), operation) != null);
        WorkTabTestBase.text(list.findViewById(R.id.operation_view), operation).performClick();
        last = Robolectric.buildActivity(FormActivity.class, ShowRecordBaseTest.waitStarted(list)).setup();
        FormActivity a = last.get();
        Wait.until(() -> a.getListAdapter() != null && a.getListAdapter().getItemCount() > 0);
        return a;
    }

    static FormFieldViewNew row(FormActivity a, String label) {
        RecyclerView list = a.findViewById(R.id.list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof FormFieldViewNew) {
                FormFieldViewNew v = (FormFieldViewNew) list.getChildAt(i);
                if (label.equals(v.getModel().getFieldModel().getLabel())) return v;
            }
        throw new AssertionError("no row " + label);
    }

    /** Types into a text/number row the way a user does: tap the value, type in the inline editor. */
    static void type(FormActivity a, String label, String text) {
        FormFieldViewNew v = row(a, label);
        EditText edit = v.getQuickEditText();
        if (edit.getVisibility() == View.VISIBLE) edit.requestFocus(); // the editor is still open: tap into it
        else v.getShowContentView().performClick();
        edit.setText(text);
        edit.clearFocus(); // leaving the editor keeps the text
    }

    static void submit(FormActivity a) {
        a.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
    }

    /** Taps the entry showing text in the dialog on top (an action sheet or a confirm window). */
    static void choose(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View hit = findText(d.getWindow().getDecorView(), text);
        if (hit == null) throw new AssertionError("no " + text + " in the dialog");
        hit.performClick();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = findText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    static JSONObject find(String module, String text) {
        Map<String, Object> q = new HashMap<>();
        q.put("searchValue", text);
        q.put("limit", 10);
        return ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl(module, ""), q);
    }

    @Test
    public void createRecord() throws Exception {
        FormActivity a = open("customer", "customerMAdd", 1, "{}");
        type(a, "客户名称", "新建表单客户");
        type(a, "员工人数", "42");
        submit(a);
        Wait.until(a::isFinishing);
        JSONObject rec = find("customer", "新建表单客户").getJSONArray("data").getJSONObject(0);
        assertEquals(42, rec.getInt("scale"));
        assertEquals(1, rec.getJSONObject("owner").getInt("id"));
    }

    @Test
    public void editRecord() throws Exception {
        JSONObject rec = find("customer", "嘉禾连锁超市").getJSONArray("data").getJSONObject(0);
        FormActivity a = open("customer", "customerMEdit", 2, rec.toString());
        assertEquals("嘉禾连锁超市", row(a, "客户名称").getModel().getShowString());
        type(a, "客户名称", "嘉禾连锁超市二店");
        submit(a);
        Wait.until(a::isFinishing);
        JSONObject now = find("customer", "嘉禾连锁超市二店").getJSONArray("data").getJSONObject(0);
        assertEquals(rec.getInt("id"), now.getInt("id"));
        assertEquals("年底有采购计划", now.getString("remark"));
    }

    /** Temp-save ("暂存") stores the record with auditState 10; editing it again submits it for re-audit. */
    @Test
    public void tempSaveThenSubmit() throws Exception {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        type(a, "合同名称", "暂存合同");
        submit(a);
        choose("暂存");
        Wait.until(a::isFinishing);
        JSONObject rec = find("contract", "暂存合同").getJSONArray("data").getJSONObject(0);
        assertEquals(10, rec.getInt("auditState"));

        FormActivity b = open("contract", "contractMEdit", 2, rec.toString());
        submit(b);
        choose("提交");
        Wait.until(b::isFinishing);
        assertEquals(0, find("contract", "暂存合同").getJSONArray("data").getJSONObject(0).getInt("auditState"));
    }

    /** Leaving a new form and keeping its values brings them back in the next new form of the same entry. */
    @Test
    public void draftIsRestored() {
        FormActivity a = open("customer", "customerMAdd", 1, "{}");
        type(a, "客户名称", "草稿客户");
        a.onBackPressed();
        choose("是");
        assertTrue(a.isFinishing());
        last.pause().stop().destroy(); // the draft is kept when the form goes away
        FormActivity b = open("customer", "customerMAdd", 1, "{}");
        Wait.until(() -> "草稿客户".equals(row(b, "客户名称").getModel().getShowString()));
    }

    /** Batch update (FORM_OPERATION_TYPE 4) sends the changed fields to base/batchEdit for every chosen record. */
    @Test
    public void batchUpdate() throws Exception {
        Intent i = new Intent(app, FormActivity.class);
        i.putExtra("MODULE_ID", "contract");
        i.putExtra("VIEW_ID", "contractMBatch");
        i.putExtra("FORM_OPERATION_TYPE", 4);
        i.putExtra("ENTER_SUBMIT_PARAMETERS", new JSONObject().put("ids", "[\"301\",\"302\"]").toString());
        i.putExtra("ENTER_OPERATION_ID", "contract_modify");
        FormActivity a = Robolectric.buildActivity(FormActivity.class, i).setup().get();
        Wait.until(() -> a.getListAdapter() != null && a.getListAdapter().getItemCount() > 0);
        row(a, "合同类型").getShowContentView().performClick();
        choose("服务合同");
        submit(a);
        Wait.until(a::isFinishing);
        assertEquals("2", find("contract", "华东精密年度采购合同").getJSONArray("data").getJSONObject(0).getString("contractType"));
    }

    /** 删除 in a customer's form (menu 客户 with 保持表单视图 on, row, the title's operations) with calendar access: the record goes and the form closes. */
    @Test
    public void deleteFromTheFormWithCalendarAccess() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        SharedPreferencesHelper.INSTANCE.putKeepFormView(app, true);
        com.talvidor.crmv.activity.ListActivity2 list = WorkTabTestBase.listFromMenu("客户");
        android.widget.ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        rows.performItemClick(null, 0, 0);
        Intent form = ShowRecordBaseTest.waitStarted(list);
        String name = new JSONObject(form.getStringExtra("FORM_VALUES")).getString("name");
        int before = find("customer", name).getInt("total");
        FormActivity a = Robolectric.buildActivity(FormActivity.class, form).setup().get();
        Wait.until(() -> a.getListAdapter() != null && a.getListAdapter().getItemCount() > 0);
        submit(a);
        WorkTabTestBase.click(a.findViewById(R.id.operation_view), "删除");
        ShowRecordBaseTest.confirm();
        Wait.until(a::isFinishing);
        assertEquals(before - 1, find("customer", name).getInt("total"));
    }

    /** A data-modify request (FORM_OPERATION_TYPE 5) posts the changed fields as conditions to dataModify/insert; the record itself stays. */
    @Test
    public void dataModifyRequest() throws Exception {
        JSONObject rec = find("contract", "北辰网络服务合同").getJSONArray("data").getJSONObject(0);
        Intent i = new Intent(app, FormActivity.class);
        i.putExtra("MODULE_ID", "contract");
        i.putExtra("VIEW_ID", "contractMCDataModify");
        i.putExtra("FORM_VALUES", rec.toString());
        i.putExtra("ENTER_URL", UrlHelper.INSTANCE.insertRecordUrl("dataModify"));
        i.putExtra("ENTER_SUBMIT_PARAMETERS", new JSONObject().put("objectId", "302").put("dataModifyModuleId", "contract").put("moduleId", "data_modify").toString());
        i.putExtra("FORM_OPERATION_TYPE", 5);
        FormActivity a = Robolectric.buildActivity(FormActivity.class, i).setup().get();
        Wait.until(() -> a.getListAdapter() != null && a.getListAdapter().getItemCount() > 0);
        type(a, "合同名称", "北辰网络服务合同(变更)");
        submit(a);
        Wait.until(a::isFinishing);
        JSONObject req = ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("data_modify", ""), new HashMap<>()).getJSONArray("data").getJSONObject(0);
        JSONObject cond = new org.json.JSONArray(req.getString("conditions")).getJSONObject(0);
        assertEquals("name", cond.getString("fieldName"));
        assertEquals("北辰网络服务合同", cond.getString("originalValue"));
        assertEquals("北辰网络服务合同(变更)", cond.getString("currentValue"));
        assertEquals(1, find("contract", "北辰网络服务合同").getInt("total"));
    }

    /** Split ("拆分") in a detail row's form, opened from the detail editor of a field marked isHideCF: a row of num 3 comes back as three rows of num 1, and the form submits them. */
    @Test
    public void splitDetailRow() throws Exception {
        FormActivity a = open("delivery_order", "deliveryOrderMEdit", 2, find("delivery_order", "华东精密设备发货").getJSONArray("data").getJSONObject(0).toString());
        Wait.until(() -> row(a, "发货明细").getModel().getValue() instanceof org.json.JSONArray);
        row(a, "发货明细").getShowContentView().performClick();
        Intent toEdit = shadowOf(a).getNextStartedActivityForResult().intent;
        com.talvidor.crmv.activity.FieldEditActivity edit = Robolectric.buildActivity(com.talvidor.crmv.activity.FieldEditActivity.class, toEdit).setup().get();
        android.widget.ListView rows = edit.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        Intent toRow = shadowOf(edit).getNextStartedActivityForResult().intent;
        FormActivity detail = Robolectric.buildActivity(FormActivity.class, toRow).setup().get();
        Wait.until(() -> detail.getListAdapter() != null && detail.getListAdapter().getItemCount() > 0);
        TextView split = detail.findViewById(R.id.right_text_view1);
        assertEquals(View.VISIBLE, split.getVisibility());
        split.performClick();
        assertTrue(detail.isFinishing());
        shadowOf(edit).receiveResult(toRow, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        Wait.until(() -> rows.getAdapter().getCount() == 3);
        edit.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        shadowOf(a).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        submit(a);
        Wait.until(a::isFinishing);
        FormActivity again = open("delivery_order", "deliveryOrderMEdit", 2, find("delivery_order", "华东精密设备发货").getJSONArray("data").getJSONObject(0).toString());
        Wait.until(() -> row(again, "发货明细").getModel().getValue() instanceof org.json.JSONArray);
        org.json.JSONArray stored = (org.json.JSONArray) row(again, "发货明细").getModel().getValue();
        assertEquals(3, stored.length());
        assertEquals("1", stored.getJSONObject(2).getString("num"));
    }

    /** A stored delivery order's 编辑 (menu, row, record): a scanned S/N found among the serial-number records is kept; submitting the form first writes the order's code, the time and the user onto that record (serialNo/update). */
    @Test
    public void scannedSerialNumberIsUpdatedOnSubmit() throws Exception {
        com.talvidor.crmv.activity.ShowRecordActivity show = ShowRecordBaseTest.openFromMenu("发货单", "华东精密设备发货");
        ShowRecordBaseTest.operate(show, "编辑");
        last = Robolectric.buildActivity(FormActivity.class, ShowRecordBaseTest.waitStarted(show)).setup();
        FormActivity a = last.get();
        Wait.until(() -> a.getListAdapter() != null && a.getListAdapter().getItemCount() > 0);
        row(a, "S/N码").findViewById(R.id.scan_image_view).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("result", "SN-1002"));
        Wait.until(() -> "SN-1002".equals(row(a, "S/N码").getModel().getShowString()));
        submit(a);
        Wait.until(a::isFinishing);
        JSONObject sn = find("serial_no", "SN-1002").getJSONArray("data").getJSONObject(0);
        assertEquals("FH0001", sn.getString("extend7"));
        assertEquals("管理员", sn.getString("extend8"));
        assertFalse(sn.getString("extend41").isEmpty());
        assertEquals("SN-1002", find("delivery_order", "华东精密设备发货").getJSONArray("data").getJSONObject(0).getString("serialNo"));
    }

    /** A new delivery order (Work menu 发货单, 新增) gets the next bill code; its courier number then shows its track from the record screen. */
    @Test
    public void newDeliveryOrderGetsItsBillCodeAndTracksItsParcel() throws Exception {
        FormActivity a = openFromMenu("发货单", "新增");
        Wait.until(() -> "FH0002".equals(row(a, "发货单号").getModel().getShowString()));
        type(a, "发货单名称", "嘉禾门店设备发货");
        type(a, "快递单号", "SF1234567890");
        row(a, "快递公司").getShowContentView().performClick();
        choose("顺丰速运");
        submit(a);
        Wait.until(a::isFinishing);
        assertEquals("FH0002", find("delivery_order", "嘉禾门店设备发货").getJSONArray("data").getJSONObject(0).getString("decode"));

        com.talvidor.crmv.activity.ShowRecordActivity show = ShowRecordBaseTest.openFromMenu("发货单", "嘉禾门店设备发货");
        android.widget.ListView fields = ShowRecordBaseTest.find(show.findViewById(R.id.view_pager), android.widget.ListView.class);
        Wait.until(() -> ShowRecordBaseTest.rows(fields).contains("SF1234567890"));
        int i = 0;
        while (!ShowRecordBaseTest.text(fields.getAdapter().getView(i, null, fields)).contains("SF1234567890")) i++;
        fields.performItemClick(null, i, i);
        android.app.Activity track = Robolectric.buildActivity(com.talvidor.crmv.activity.SeeLogisticsActivity.class, ShowRecordBaseTest.waitStarted(show)).setup().get();
        Wait.until(() -> ShowRecordBaseTest.rows(track.getWindow().getDecorView()).contains("快件已到达上海宝山集散中心"));
    }

    /** Offline account, offline module, no network: the new record is queued in upload_record; the upload screen replays it to the server once the network is back. */
    @Test
    public void offlineSubmitIsQueuedThenUploaded() throws Exception {
        com.talvidor.crmv.dataModels.LoginAccountModel admin = com.talvidor.crmv.helper.LoginHelper.INSTANCE.accountModel();
        server.stop();
        server = MineSession.start("lina@example.com");
        try {
        SharedPreferencesHelper.INSTANCE.putOfflineModule(app, ServerRoundTripTest.post(UrlHelper.INSTANCE.getGetinOfflineModule(), new HashMap<>()).getJSONArray("data").toString());
        FormActivity a = open("customer", "customerMAdd", 1, "{}");
        type(a, "客户名称", "离线新建客户");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(a);
        assertTrue(a.isFinishing());
        java.util.List<Map<String, String>> queued = com.talvidor.crmv.helper.SQLManger.INSTANCE.readRecords(app, "select * from upload_record");
        assertEquals(1, queued.size());
        assertEquals(UrlHelper.INSTANCE.insertRecordUrl("customer"), queued.get(0).get("url"));

        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals(0, find("customer", "离线新建客户").getInt("total"));
        com.talvidor.crmv.activity.UploadRecordActivity upload = Robolectric.buildActivity(com.talvidor.crmv.activity.UploadRecordActivity.class).setup().get();
        assertTrue(MineTabTest.clickText(upload.findViewById(R.id.operation_view), "一键上传"));
        Wait.until(() -> com.talvidor.crmv.helper.SQLManger.INSTANCE.readRecords(app, "select * from upload_record").isEmpty());
        assertEquals(1, find("customer", "离线新建客户").getInt("total"));
        } finally {
            com.talvidor.crmv.helper.LoginHelper.INSTANCE.setAccountModel(admin); // the account is kept across tests
        }
    }

    /** Saving a new schedule adds it to the device calendar (CalendarContract.Events) with its subject and start; saving an edit replaces that event. */
    @Test
    public void savedScheduleGoesToTheDeviceCalendar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        CalendarProvider calendar = Robolectric.setupContentProvider(CalendarProvider.class, android.provider.CalendarContract.AUTHORITY);
        FormActivity a = open("schedule", "scheduleMAdd", 1, new JSONObject().put("planStartDate", "2026-03-02T09:00:00").put("planEndDate", "2026-03-02T10:00:00").toString());
        type(a, "主题", "客户回访");
        submit(a);
        Wait.until(a::isFinishing);
        android.content.ContentValues event = calendar.rows("events").get(0);
        assertEquals("客户回访", event.getAsString(android.provider.CalendarContract.Events.TITLE));
        assertEquals(com.talvidor.crmv.extents.DateExtentKt.toDateOfServiceFormat("2026-03-02T09:00:00").getTime(), (long) event.getAsLong(android.provider.CalendarContract.Events.DTSTART));
        assertEquals(1, calendar.rows("reminders").size());

        JSONObject saved = find("schedule", "客户回访").getJSONArray("data").getJSONObject(0);
        FormActivity edit = open("schedule", "scheduleMEdit", 2, saved.toString());
        type(edit, "主题", "客户回访改期");
        submit(edit);
        Wait.until(edit::isFinishing);
        assertEquals(1, calendar.rows("events").size());
        assertEquals("客户回访改期", calendar.rows("events").get(0).getAsString(android.provider.CalendarContract.Events.TITLE));
    }

    /** The device calendar's provider, which Robolectric does not have: the rows of each table, queried by "column = ?" terms and deleted by id. */
    public static class CalendarProvider extends android.content.ContentProvider {
        private final Map<String, java.util.List<android.content.ContentValues>> tables = new HashMap<>();

        java.util.List<android.content.ContentValues> rows(String table) { return tables.computeIfAbsent(table, k -> new java.util.ArrayList<>()); }

        @Override public boolean onCreate() { return true; }

        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            java.util.List<android.content.ContentValues> t = rows(uri.getPathSegments().get(0));
            android.content.ContentValues row = new android.content.ContentValues(values);
            row.put("_id", t.size() + 1);
            t.add(row);
            return android.content.ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), t.size());
        }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            String[] terms = selection == null ? new String[0] : selection.split(" AND ");
            rows:
            for (android.content.ContentValues row : rows(uri.getPathSegments().get(0))) {
                for (int i = 0; i < terms.length; i++) if (!args[i].equals(row.getAsString(terms[i].replace(" = ?", "").trim()))) continue rows;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        @Override public int delete(android.net.Uri uri, String selection, String[] args) {
            return rows(uri.getPathSegments().get(0)).removeIf(row -> row.getAsString("_id").equals(uri.getLastPathSegment())) ? 1 : 0;
        }

        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }

        @Override public String getType(android.net.Uri uri) { return null; }
    }
}
