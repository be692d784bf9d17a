package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import com.talvidor.crmv.activity.BusinessInfoQueryActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A business-info field of a new sales lead (Work menu 销售线索, 新增): the query screen searches qiXinBao, the pick fills the form or offers to bind the source lead. */
public class DeviceBusinessInfoTest extends ShowRecordBaseTest {

    /** Taps the form's business-info field, searches the keyword on the query screen, picks the enterprise and hands it back to the form. */
    private FormActivity pick(FormActivity form, String keyword) {
        FormActivityTest.row(form, "企业名称").getShowContentView().performClick();
        Intent query = waitStarted(form);
        assertEquals(BusinessInfoQueryActivity.class.getName(), query.getComponent().getClassName());
        Activity q = Robolectric.buildActivity(BusinessInfoQueryActivity.class, query).setup().get();
        ((EditText) q.findViewById(R.id.search_edit_text)).setText(keyword);
        ((EditText) q.findViewById(R.id.search_edit_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = q.findViewById(R.id.list_view);
        Wait.until(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Wait.until(q::isFinishing);
        shadowOf(form).receiveResult(query, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
        return form;
    }

    @Test
    public void pickedEnterpriseFillsTheNewLead() throws Exception {
        FormActivity form = pick(FormActivityTest.openFromMenu("销售线索", "新增"), "星河");
        assertEquals("星河贸易有限公司", FormActivityTest.row(form, "企业名称").getModel().getShowString());
        assertEquals("91310000MA1K00002Y", FormActivityTest.row(form, "信用代码").getModel().getShowString());
        FormActivityTest.row(form, "来源线索").getShowContentView().performClick();
        Intent toLeads = waitStarted(form);
        ListActivity2 leads = Robolectric.buildActivity(ListActivity2.class, toLeads).setup().get();
        ListView rows = find(leads.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> rows.getAdapter() != null && row(rows, "星河贸易") >= 0);
        rows.performItemClick(null, row(rows, "星河贸易"), 0);
        shadowOf(form).receiveResult(toLeads, shadowOf(leads).getResultCode(), shadowOf(leads).getResultIntent());
        FormActivityTest.submit(form);
        Wait.until(form::isFinishing);
        String shown = rows(openFromMenu("销售线索", "星河贸易有限公司").findViewById(R.id.view_pager));
        assertTrue(shown, shown.contains("91310000MA1K00002Y") && shown.contains("来源线索\n星河贸易\n"));
    }

    @Test
    public void enterpriseAlreadyACustomerBindsTheSourceLead() throws Exception {
        FormActivity form = FormActivityTest.openFromMenu("销售线索", "新增");
        form.setFieldValue("salesLead.name", new JSONObject("{\"id\": 92, \"name\": \"星河贸易\"}"));
        pick(form, "华东精密");
        confirm();
        Wait.until(form::isFinishing);
        assertEquals(1, record("sales_lead", "92").getJSONObject("customer").getInt("id"));
    }
}
