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
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** The form screen against the stub server: create and edit a record, the submit rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FormActivityTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = startAndLogin(app);
    }

    /** The stub server on a free port, the app pointed at it and logged in as admin; the other form tests start so too. */
    static StubServer startAndLogin(Context app) throws Exception {
        StubServer server = StubServer.start(0);
        UrlHelper.INSTANCE.setServiceAddress(server.url());
        SharedPreferencesHelper.INSTANCE.putServiceAddress(app, server.url());
        Map<String, Object> params = new HashMap<>();
        params.put("email", "admin@example.com");
        params.put("password", "123456");
        params.put("loginKind", 2);
        ServerRoundTripTest.login(app, params, new AtomicReference<>());
        return server;
    }

    @After
    public void stop() {
        server.stop();
    }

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
}
