package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import com.talvidor.crmv.activity.AuditTaskActivity;
import com.talvidor.crmv.activity.FieldEditActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.helper.LanguagesHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** FieldEditActivity edits one field and hands the value back as FIELD_VALUE. */
@RunWith(RobolectricTestRunner.class)
public class FieldEditActivityTest {

    private static FieldEditActivity edit(String field, String value, String options) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FieldEditActivity.class);
        i.putExtra("FIELD_MODEL", field);
        if (value != null) i.putExtra("FIELD_VALUE", value);
        if (options != null) i.putExtra("OPTION_LIST", options);
        return Robolectric.buildActivity(FieldEditActivity.class, i).setup().get();
    }

    /** A text field is checked against its regex when saved: a bad value keeps the editor open, a good one is returned. */
    @Test
    public void textIsCheckedOnSave() {
        FieldEditActivity a = edit("{\"name\":\"code\",\"label\":\"合同编号\",\"xtype\":\"textfield\",\"regex\":\"^HT\\\\d{4}$\",\"regexText\":\"合同编号须为HT加四位数字\"}", "HT", null);
        EditText text = a.findViewById(R.id.content_edit_text);
        assertEquals("HT", text.getText().toString());
        text.setText("HT12");
        a.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        assertEquals("合同编号须为HT加四位数字", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        text.setText("HT0012");
        a.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        assertTrue(a.isFinishing());
        assertEquals("HT0012", shadowOf(a).getResultIntent().getStringExtra("FIELD_VALUE"));
    }

    /** A long option list is searched by text; tapping a row returns that option's value. */
    @Test
    public void selectSearchesAndPicks() throws Exception {
        JSONArray options = new JSONArray();
        for (int n = 1; n <= 10; n++) options.put(new JSONObject().put("value", "v" + n).put("text", (n % 2 == 0 ? "华东" : "华北") + n));
        FieldEditActivity a = edit("{\"name\":\"area\",\"label\":\"区域\",\"xtype\":\"selectfield\"}", null, options.toString());
        ListView list = a.findViewById(R.id.list_view);
        assertEquals(10, list.getAdapter().getCount());
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("华北", false);
        assertEquals(5, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        assertTrue(a.isFinishing());
        assertEquals("v3", shadowOf(a).getResultIntent().getStringExtra("FIELD_VALUE"));
    }

    /** The record screen's base-info tab opens a detail field read-only: its rows show, nothing can be added or deleted, and a row opens its form read-only. */
    @Test
    public void recordBaseInfoOpensDetailReadOnly() throws Exception {
        StubServer server = ServerRoundTripTest.startAndLogin(RuntimeEnvironment.getApplication());
        try {
            ShowRecordActivity show = new ShowRecordBaseTest() {}.openFromList("delivery_order", "华东精密设备发货");
            ListView fields = ShowRecordBaseTest.find(show.getWindow().getDecorView(), ListView.class);
            Wait.until(() -> ShowRecordBaseTest.rows(fields).contains("共1条记录"));
            for (int i = 0; i < fields.getAdapter().getCount(); i++)
                if (ShowRecordBaseTest.text(fields.getAdapter().getView(i, null, fields)).contains("发货明细"))
                    fields.performItemClick(null, i, i);
            Intent started = ShowRecordBaseTest.waitStarted(show);
            assertEquals(FieldEditActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("READONLY", false));
            FieldEditActivity edit = Robolectric.buildActivity(FieldEditActivity.class, started).setup().get();
            ListView rows = edit.findViewById(R.id.list_view);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals(View.GONE, edit.findViewById(R.id.addview).getVisibility());
            assertEquals(View.GONE, edit.findViewById(R.id.title_view).findViewById(R.id.right_layout).getVisibility()); // no delete
            rows.performItemClick(null, 0, 0);
            Intent row = shadowOf(edit).getNextStartedActivity();
            assertEquals(FormActivity.class.getName(), row.getComponent().getClassName());
            assertEquals(0, row.getIntExtra("FORM_OPERATION_TYPE", -1));
            assertTrue(row.getBooleanExtra("IS_DISABLE_OPERATION", false));
        } finally {
            server.stop();
        }
    }

    /** A contract's 编辑 form (Work menu 合同, the row, 编辑) opens its detail grid editable; the grid's add opens the detail module's add form, whose row joins the grid, is submitted with the contract and is there when the contract is edited again. */
    @Test
    public void detailRowAddedThroughItsForm() throws Exception {
        StubServer server = ServerRoundTripTest.startAndLogin(RuntimeEnvironment.getApplication());
        try {
            ShowRecordActivity show = ShowRecordBaseTest.openFromMenu("合同", "华东精密年度采购合同");
            ShowRecordBaseTest.operate(show, "编辑");
            FormActivity form = Robolectric.buildActivity(FormActivity.class, ShowRecordBaseTest.waitStarted(show)).setup().get();
            Wait.until(() -> form.getListAdapter() != null && FormActivityTest.row(form, "合同明细").getModel().getValue() instanceof JSONArray);
            FormActivityTest.row(form, "合同明细").getShowContentView().performClick();
            IntentForResult toGrid = started(form, FieldEditActivity.class);
            FieldEditActivity grid = Robolectric.buildActivity(FieldEditActivity.class, toGrid.intent).setup().get();
            ListView rows = grid.findViewById(R.id.list_view);
            Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
            grid.findViewById(R.id.add_layout).performClick();
            IntentForResult toRow = started(grid, FormActivity.class);
            assertEquals("contractDetailMAdd", toRow.intent.getStringExtra("VIEW_ID"));
            FormActivity detail = Robolectric.buildActivity(FormActivity.class, toRow.intent).setup().get();
            Wait.until(() -> detail.getListAdapter() != null && detail.getListAdapter().getItemCount() > 0);
            FormActivityTest.type(detail, "产品", "刀柄");
            FormActivityTest.type(detail, "数量", "5");
            FormActivityTest.submit(detail);
            Wait.until(detail::isFinishing);
            shadowOf(grid).receiveResult(toRow.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
            Wait.until(() -> rows.getAdapter().getCount() == 3);
            grid.onBackPressed();
            shadowOf(form).receiveResult(toGrid.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
            FormActivityTest.submit(form);
            FormActivityTest.choose("提交");
            Wait.until(form::isFinishing);
            ShowRecordActivity again = ShowRecordBaseTest.openFromMenu("合同", "华东精密年度采购合同");
            ShowRecordBaseTest.operate(again, "编辑");
            FormActivity reopened = Robolectric.buildActivity(FormActivity.class, ShowRecordBaseTest.waitStarted(again)).setup().get();
            Wait.until(() -> reopened.getListAdapter() != null && FormActivityTest.row(reopened, "合同明细").getModel().getValue() instanceof JSONArray);
            JSONArray stored = (JSONArray) FormActivityTest.row(reopened, "合同明细").getModel().getValue();
            assertEquals(3, stored.length());
            assertEquals("刀柄", stored.getJSONObject(2).getString("product"));
        } finally {
            server.stop();
        }
    }

    /** On the audit screen a node that allows editing opens the record's form; a field edited there in FieldEditActivity is saved, shown on the audit screen, and the task is then approved. */
    @Test
    public void auditEditsFieldThenApproves() throws Exception {
        StubServer server = ServerRoundTripTest.startAndLogin(RuntimeEnvironment.getApplication());
        try {
            Activity audit = Robolectric.buildActivity(AuditTaskActivity.class,
                    AuditTaskTest.open(AuditTaskTest.taskList(RuntimeEnvironment.getApplication(), 0), "客户信息变更审批")).setup().get();
            ViewGroup buttons = audit.findViewById(R.id.operation_layout_9);
            Wait.until(() -> buttons.getChildCount() > 0);
            audit.findViewById(R.id.right_layout).performClick();
            AuditActionsTest.click(audit.findViewById(R.id.operation_view), LanguagesHelper.INSTANCE.getOperationModify());
            IntentForResult toForm = started(audit, FormActivity.class);
            FormActivity form = Robolectric.buildActivity(FormActivity.class, toForm.intent).setup().get();
            Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
            FormActivityTest.row(form, "城市").getShowContentView().performClick();
            IntentForResult toEdit = started(form, FieldEditActivity.class);
            FieldEditActivity edit = Robolectric.buildActivity(FieldEditActivity.class, toEdit.intent).setup().get();
            ListView options = edit.findViewById(R.id.list_view);
            for (int i = 0; i < options.getAdapter().getCount(); i++)
                if (options.getAdapter().getItem(i).toString().contains("朝阳区")) shadowOf(options).performItemClick(i);
            assertTrue(edit.isFinishing());
            shadowOf(form).receiveResult(toEdit.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
            FormActivityTest.submit(form);
            Wait.until(form::isFinishing);
            assertEquals("bj_cy", AuditTaskTest.post("customer/list", "id", "2").getJSONArray("data").getJSONObject(0).getString("city"));

            shadowOf(audit).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
            ListView fields = audit.findViewById(R.id.list_view);
            Wait.until(() -> AuditTaskTest.position(fields, "朝阳区") >= 0);
            for (int i = 0; i < buttons.getChildCount(); i++)
                if (((TextView) buttons.getChildAt(i)).getText().toString().equals("通过")) buttons.getChildAt(i).performClick();
            AuditTaskTest.confirmDialog();
            Wait.until(audit::isFinishing);
            assertEquals("", AuditTaskTest.myTasks("2"));
        } finally {
            server.stop();
        }
    }

    /** The next screen of the given class that a started for a result (earlier starts still queued are skipped). */
    private static IntentForResult started(Activity a, Class<?> type) {
        IntentForResult[] next = new IntentForResult[1];
        Wait.until(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null && next[0].intent.getComponent().getClassName().equals(type.getName()));
        return next[0];
    }
}
