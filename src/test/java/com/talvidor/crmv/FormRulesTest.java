package com.talvidor.crmv;

import static com.talvidor.crmv.FormActivityTest.choose;
import static com.talvidor.crmv.FormActivityTest.find;
import static com.talvidor.crmv.FormActivityTest.open;
import static com.talvidor.crmv.FormActivityTest.openFromMenu;
import static com.talvidor.crmv.FormActivityTest.row;
import static com.talvidor.crmv.FormActivityTest.submit;
import static com.talvidor.crmv.FormActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.helper.ModuleHelper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The field logic a form runs before and while it submits: checks, warnings, formulas, linkage, copy-to, parameter encoding, pricing, statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FormRulesTest extends LoggedInTestBase {
    private static void submitExpecting(FormActivity a, String message) {
        ShadowToast.reset();
        submit(a);
        choose("提交"); // the module keeps temp-saved records: the title button asks first
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /** Required, regex and server-side uniqueness stop the submit with their message; a valid form goes through. */
    @Test
    public void checksStopTheSubmit() throws Exception {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        submitExpecting(a, "合同名称不能为空");
        type(a, "合同名称", "华东精密年度采购合同");
        type(a, "合同编号", "X12");
        submitExpecting(a, "合同名称已存在，不能重复");
        type(a, "合同名称", "新签框架合同");
        submitExpecting(a, "合同编号须为HT加四位数字");
        type(a, "合同编号", "HT0100");
        submit(a);
        choose("提交");
        Wait.until(a::isFinishing);
        assertEquals("HT0100", find("contract", "新签框架合同").getJSONArray("data").getJSONObject(0).getString("code"));
    }

    /** A formula on quantity and price fills the amount as either changes. */
    @Test
    public void formulaFillsTarget() {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        type(a, "数量", "3");
        type(a, "单价", "12.5");
        Wait.until(() -> "37.5".equals(row(a, "总金额").getModel().getShowString()));
        type(a, "数量", "4");
        Wait.until(() -> "50".equals(row(a, "总金额").getModel().getShowString()));
    }

    /** On a stored record's edit form the first change of a formula input is computed too, though the form still loads its detail rows. */
    @Test
    public void formulaOnStoredRecordFromFirstChange() throws Exception {
        JSONObject rec = find("contract", "华东精密年度采购合同").getJSONArray("data").getJSONObject(0);
        FormActivity a = open("contract", "contractMEdit", 2, rec.toString());
        type(a, "数量", "11");
        Wait.until(() -> "275".equals(row(a, "总金额").getModel().getShowString()));
    }

    /** A child select (city) needs its parent (province) first, then offers only the parent's items from dataDict/listSubItems. */
    @Test
    public void childSelectFollowsParent() throws Exception {
        FormActivity a = open("customer", "customerMAdd", 1, "{}");
        ShadowToast.reset();
        row(a, "城市").getShowContentView().performClick();
        assertEquals("请先填写省份", ShadowToast.getTextOfLatestToast());
        row(a, "省份").getShowContentView().performClick();
        choose("上海");
        row(a, "城市").getShowContentView().performClick();
        Wait.until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        JSONArray options = new JSONArray(pick.getStringExtra("OPTION_LIST"));
        assertEquals(2, options.length());
        assertEquals("浦东新区", options.getJSONObject(0).getString("text"));
        // picking 徐汇区 stores its value and shows its text
        com.talvidor.crmv.activity.FieldEditActivity edit = Robolectric.buildActivity(com.talvidor.crmv.activity.FieldEditActivity.class, pick).setup().get();
        shadowOf((android.widget.ListView) edit.findViewById(R.id.list_view)).performItemClick(1);
        shadowOf(a).receiveResult(pick, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("sh_xh", row(a, "城市").getModel().getValue());
        assertEquals("徐汇区", row(a, "城市").getModel().getShowString());
    }

    /** Submitted parameters: a select-list goes as its id, a multi-select as "a,b", a date as yyyy-MM-dd HH:mm:ss, a toggle as true, a location as one parameter per key. */
    @Test
    public void submitEncoding() throws Exception {
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        type(a, "合同名称", "编码合同");
        a.setFieldValue("customer.name", new JSONObject("{\"id\":3,\"name\":\"嘉禾连锁超市\"}"));
        a.setFieldValue("tags", "a,c");
        a.setFieldValue("signDate", "2024-05-06T08:30:00");
        a.setFieldValue("isVat", true);
        a.setFieldValue("location", new JSONObject("{\"location\":\"上海市浦东新区张江路88号\",\"longitude\":121.6,\"latitude\":31.2}"));
        assertEquals("加急,框架", row(a, "标签").getModel().getShowString());
        submit(a);
        choose("提交");
        Wait.until(a::isFinishing);
        JSONObject rec = find("contract", "编码合同").getJSONArray("data").getJSONObject(0);
        assertEquals(3, rec.getJSONObject("customer").getInt("id"));
        assertEquals("嘉禾连锁超市", rec.getJSONObject("customer").getString("name"));
        assertEquals("a,c", rec.getString("tags"));
        assertEquals("2024-05-06T08:30:00", rec.getString("signDate"));
        assertEquals(true, rec.getBoolean("isVat"));
        assertEquals("上海市浦东新区张江路88号", rec.getString("location"));
        assertEquals("121.6", rec.getString("longitude"));
        assertEquals(1, rec.getJSONObject("owner").getInt("id"));
    }

    /** A new record's bill code is the year rule plus the server's prefix and next serial (billCode/getBillCodeByModuleId). */
    @Test
    public void billCodeFromServer() {
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        FormActivity a = open("contract", "contractMAdd", 1, "{}");
        Wait.until(() -> ("HTD" + year + "0001").equals(row(a, "合同单号").getModel().getShowString()));
        type(a, "合同名称", "编号合同一");
        submit(a);
        choose("提交");
        Wait.until(a::isFinishing);
        FormActivity b = open("contract", "contractMAdd", 1, "{}");
        Wait.until(() -> ("HTD" + year + "0002").equals(row(b, "合同单号").getModel().getShowString()));
    }

    private static final String ROWS = "[{\"product\":{\"id\":201,\"name\":\"数控刀具\"},\"num\":5},{\"product\":{\"id\":203,\"name\":\"刀柄\"},\"num\":2}]";

    private static String prices(FormActivity a) {
        JSONArray rows = (JSONArray) row(a, "订单明细").getModel().getValue();
        return rows.optJSONObject(0).optString("price") + "," + rows.optJSONObject(1).optString("price");
    }

    /** Picking the customer prices the order's rows from its stored prices (else the list price); in the row editor, picking a product prices the row. */
    @Test
    public void customerPriceFillsPrices() throws Exception {
        FormActivity a = open("sales_order", "salesOrderMAdd", 1, "{}");
        a.setFieldValue("details", new JSONArray(ROWS));
        a.setFieldValue("customer.name", new JSONObject("{\"id\":1,\"name\":\"华东精密机械有限公司\"}"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the price request leaves half a second later
        Wait.until(() -> "26.5,12.0".equals(prices(a)));

        AtomicBoolean loaded = new AtomicBoolean(); // the detail editor has the rows' module before it opens the row editor
        ModuleHelper.INSTANCE.getModule(app, "sales_order_detail", m -> { loaded.set(true); return Unit.INSTANCE; });
        Wait.until(loaded::get);
        Intent i = new Intent(app, FormActivity.class); // the row editor as FieldEditActivity opens it
        i.putExtra("MODULE_ID", "sales_order_detail");
        i.putExtra("VIEW_ID", "salesOrderDetailMEdit");
        i.putExtra("FORM_OPERATION_TYPE", 3);
        i.putExtra("ENTER_SUPER_FORM_VALUES", "{\"customer\":{\"id\":2,\"name\":\"北辰网络科技有限公司\"}}");
        i.putExtra("DETAIL_FIELD_MODEL", row(a, "订单明细").getModel().getFieldModel().getFieldJson().toString());
        FormActivity d = Robolectric.buildActivity(FormActivity.class, i).setup().get();
        Wait.until(() -> d.getListAdapter() != null && d.getListAdapter().getItemCount() > 0);
        d.setFieldValue("num", "3");
        d.setFieldValue("product.name", new JSONObject("{\"id\":201,\"name\":\"数控刀具\"}"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Wait.until(() -> "28.0".equals(row(d, "单价").getModel().getShowString()));
    }

    /** For an account with isCustomerPriceAdvance the server sends every quantity tier; each row takes its quantity's tier. */
    @Test
    public void customerPriceTiersByQuantity() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("email", "zhaolei@example.com");
        params.put("password", "123456");
        params.put("loginKind", 2);
        ServerRoundTripTest.login(app, params, new AtomicReference<>());
        FormActivity a = open("sales_order", "salesOrderMAdd", 1, "{}");
        a.setFieldValue("details", new JSONArray(ROWS.replace("{\"id\":203,\"name\":\"刀柄\"},\"num\":2", "{\"id\":201,\"name\":\"数控刀具\"},\"num\":150")));
        a.setFieldValue("customer.name", new JSONObject("{\"id\":1,\"name\":\"华东精密机械有限公司\"}"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Wait.until(() -> "26.5,24".equals(prices(a)));
    }

    /** Picking the sales org prices the rows of the products it has prices for; the others keep theirs. */
    @Test
    public void salesOrgPriceFillsPrices() throws Exception {
        FormActivity a = open("sales_order", "salesOrderMAdd", 1, "{}");
        a.setFieldValue("details", new JSONArray(ROWS));
        a.setFieldValue("salesOrg.name", new JSONObject("{\"id\":211,\"name\":\"华东销售公司\"}"));
        Wait.until(() -> "27,".equals(prices(a)));
        a.setFieldValue("salesOrg.name", new JSONObject("{\"id\":212,\"name\":\"华北销售公司\"}"));
        Wait.until(() -> "29,".equals(prices(a)));
    }

    /**
     * The form shows the sum and count the server takes over the contracts of the picked customer (own or unowned ones only);
     * a formula multiplies the sum by a stored coefficient, another takes the customer's follow-up count from the server.
     */
    @Test
    public void statisticsValueFollowsCustomer() throws Exception {
        FormActivity a = open("sales_order", "salesOrderMAdd", 1, "{}");
        Wait.until(() -> "200250".equals(row(a, "客户合同总额").getModel().getShowString()));
        assertEquals("3", row(a, "客户合同数").getModel().getShowString());
        a.setFieldValue("customer.name", new JSONObject("{\"id\":1,\"name\":\"华东精密机械有限公司\"}"));
        Wait.until(() -> "120250".equals(row(a, "客户合同总额").getModel().getShowString()));
        assertEquals("2", row(a, "客户合同数").getModel().getShowString());
        Wait.until(() -> "15632.5".equals(row(a, "合同税额").getModel().getShowString()) && "1".equals(row(a, "客户跟进次数").getModel().getShowString()));
    }

    /** A region field with docBelong asks documentBelonging/getEmployee for its owner and assist: the most specific matching rule fills both. */
    @Test
    public void regionFindsOwner() throws Exception {
        FormActivity a = openFromMenu("字段样例", "按区域新增");
        type(a, "省份", "浙江");
        type(a, "城市", "宁波"); // only the province rule holds
        Wait.until(() -> "李娜".equals(row(a, "负责人").getModel().getShowString()) && "管理员".equals(row(a, "协办人").getModel().getShowString()));
        type(a, "城市", "杭州");
        Wait.until(() -> "张伟".equals(row(a, "负责人").getModel().getShowString()) && "李娜".equals(row(a, "协办人").getModel().getShowString()));
    }

    /** A warning of the view (warnInfo) that holds asks before the submit: cancel keeps the form unsent, confirm sends it. */
    @Test
    public void warningAsksBeforeSubmit() throws Exception {
        FormActivity a = openFromMenu("报价单", "新增");
        type(a, "报价名称", "预警报价");
        type(a, "折扣", "0.7");
        ShadowToast.reset();
        submit(a);
        Wait.until(() -> "折扣低于八折".equals(ShadowToast.getTextOfLatestToast())); // name and version are checked on the server first
        choose("取消");
        assertFalse(a.isFinishing());
        assertEquals(0, find("quotation", "预警报价").getInt("total"));
        submit(a);
        choose("确定");
        Wait.until(a::isFinishing);
        assertEquals("0.7", find("quotation", "预警报价").getJSONArray("data").getJSONObject(0).getString("discount"));
    }

    /** Name and version are unique together (associatedRequired, base/associatedWeiyi): a pair in use stops the submit, a new version goes through. */
    @Test
    public void associatedFieldsUniqueTogether() throws Exception {
        FormActivity a = openFromMenu("报价单", "新增");
        type(a, "报价名称", "华东年度报价");
        type(a, "版本", "V1");
        ShadowToast.reset();
        submit(a);
        Wait.until(() -> "报价名称、版本的组合已存在".equals(ShadowToast.getTextOfLatestToast()));
        type(a, "版本", "V2");
        submit(a);
        Wait.until(a::isFinishing);
        assertEquals(2, find("quotation", "华东年度报价").getInt("total"));
    }

    /**
     * A select's value hides a field (linkage, fieldFilters mode 1) and narrows another select to a range with its default (dictLinkageRange);
     * a toggle's value empties a field and makes it read-only (mode 2, isEmpty) until it is turned off.
     */
    @Test
    public void selectLinkageHidesAndNarrows() {
        FormActivity a = openFromMenu("报价单", "新增");
        type(a, "版本", "V3");
        a.setFieldValue("isFixed", true);
        assertEquals("", row(a, "版本").getModel().getShowString());
        assertTrue(row(a, "版本").getModel().getReadOnly());
        a.setFieldValue("isFixed", false);
        assertFalse(row(a, "版本").getModel().getReadOnly());

        int shown = a.getListAdapter().getItemCount();
        row(a, "报价类型").getShowContentView().performClick();
        choose("标准报价");
        assertEquals(shown - 1, a.getListAdapter().getItemCount());
        row(a, "报价类型").getShowContentView().performClick();
        choose("项目报价");
        assertEquals(shown, a.getListAdapter().getItemCount());
        assertEquals("B", row(a, "客户等级").getModel().getShowString());
        assertEquals(2, row(a, "客户等级").getModel().getSelectLinkageOptions().size());
        row(a, "客户等级").getShowContentView().performClick();
        choose("A");
        assertEquals("A", row(a, "客户等级").getModel().getShowString());
    }

    /** Picking the customer copies it to the payer (copyTo) and its phone to the contact phone (linkageCondition). */
    @Test
    public void pickedRecordFillsOtherFields() throws Exception {
        FormActivity a = openFromMenu("报价单", "新增");
        a.setFieldValue("customer.name", find("customer", "北辰网络科技有限公司").getJSONArray("data").getJSONObject(0));
        assertEquals("北辰网络科技有限公司", row(a, "付款单位").getModel().getShowString());
        assertEquals("010-66660202", row(a, "联系电话").getModel().getShowString());
    }

    /** The detail field's formulas (formulaList) work out each row's amount from its quantity and price; the new quotation's record screen shows its rows. */
    @Test
    public void detailFormulaFillsRows() throws Exception {
        FormActivity a = openFromMenu("报价单", "新增");
        a.setFieldValue("details", new JSONArray("[{\"product\":\"刀柄\",\"num\":4,\"price\":12.5},{\"product\":\"刀片\",\"num\":2,\"price\":3}]"));
        Wait.until(() -> {
            JSONArray rows = (JSONArray) row(a, "报价明细").getModel().getValue();
            return "50".equals(rows.optJSONObject(0).optString("amount")) && "6".equals(rows.optJSONObject(1).optString("amount"));
        });
        type(a, "报价名称", "刀具报价");
        submit(a);
        Wait.until(a::isFinishing);
        com.talvidor.crmv.activity.ShowRecordActivity show = ShowRecordBaseTest.openFromMenu("报价单", "刀具报价");
        Wait.until(() -> ShowRecordBaseTest.rows(show.findViewById(R.id.view_pager)).contains("报价明细\n共2条记录"));
    }
}
