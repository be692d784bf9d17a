package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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
import org.robolectric.annotation.Config;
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
        server = StubServer.start(0);
        UrlHelper.INSTANCE.setServiceAddress(server.url());
        SharedPreferencesHelper.INSTANCE.putServiceAddress(app, server.url());
        Map<String, Object> params = new HashMap<>();
        params.put("email", "admin@example.com");
        params.put("password", "123456");
        params.put("loginKind", 2);
        AtomicReference<String> message = new AtomicReference<>();
        ServerRoundTripTest.login(app, params, message);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The form as ListActivity2 / ShowRecordActivity open it, once its fields are shown. */
    static FormActivity open(String module, String view, int type, String values) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class);
        i.putExtra("MODULE_ID", module);
        i.putExtra("VIEW_ID", view);
        i.putExtra("FORM_OPERATION_TYPE", type);
        i.putExtra("FORM_VALUES", values);
        i.putExtra("ENTER_OPERATION_ID", type == 1 ? module + "_add" : module + "_update");
        FormActivity a = Robolectric.buildActivity(FormActivity.class, i).setup().get();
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
        v.getShowContentView().performClick();
        EditText edit = v.getQuickEditText();
        edit.setText(text);
        edit.clearFocus(); // leaving the editor keeps the text
    }

    static void submit(FormActivity a) {
        a.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
    }

    JSONObject find(String module, String text) {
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
}
