package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.helper.ExternalStorageHelper;
import com.talvidor.crmv.helper.SQLiteHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The record screen's operations menu against the stub server, one test per family of the dispatcher's branches. */
public class ShowRecordOperationTest extends ShowRecordBaseTest {

    @Test
    public void deleteAsksThenRemovesTheRecordAndCloses() {
        ShowRecordActivity show = openFromMenu("公海客户", "远航物流有限公司");
        operate(show, "删除");
        confirm();
        Wait.until(show::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        assertEquals(null, record("public_customer", "71"));
    }

    @Test
    public void updateReviewDataModifyAndCopyOpenTheirForms() throws Exception {
        ShowRecordActivity show = openFromMenu("公海客户", "远航物流有限公司");
        operate(show, "编辑");
        Intent form = waitStarted(show);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("publicCustomermedit", form.getStringExtra("VIEW_ID"));
        assertEquals(2, form.getIntExtra("FORM_OPERATION_TYPE", 0));

        operate(show, "点评");
        form = waitStarted(show);
        assertEquals("reviewMAdd", form.getStringExtra("VIEW_ID"));
        assertTrue(form.getStringExtra("ENTER_SUBMIT_PARAMETERS").contains("\"linkId\":\"71\""));

        // the data-modify request and the copy are submitted
        operate(show, "修改申请");
        form = waitStarted(show);
        assertEquals("publicCustomerMCDataModify", form.getStringExtra("VIEW_ID"));
        assertTrue(form.getStringExtra("ENTER_URL").endsWith("dataModify/insert"));
        submitted(form, "客户名称", "远航物流集团");
        assertEquals("public_customer", ServerRoundTripTest.post(com.talvidor.crmv.helper.UrlHelper.INSTANCE.getRecordUrl("data_modify", ""), new java.util.HashMap<>())
                .getJSONArray("data").getJSONObject(0).getString("dataModifyModuleId"));

        operate(show, "复制");
        form = waitStarted(show);
        assertEquals("publicCustomerMAdd", form.getStringExtra("VIEW_ID"));
        assertFalse(form.getStringExtra("FORM_VALUES").contains("\"id\""));
        submitted(form, "客户名称", "远航物流华南分公司");
        assertEquals("021-55557171", FormActivityTest.find("public_customer", "远航物流华南分公司").getJSONArray("data").getJSONObject(0).getString("phone"));
    }

    /** Opens the form an operation started, types into the labelled row, submits it and waits for it to close. */
    private static FormActivity submitted(Intent started, String label, String text) {
        FormActivity form = Robolectric.buildActivity(FormActivity.class, started).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        FormActivityTest.type(form, label, text);
        FormActivityTest.submit(form);
        Wait.until(form::isFinishing);
        return form;
    }

    @Test
    public void fetchIsCheckedByTheServerThenTakesTheCustomer() throws Exception {
        ShowRecordActivity taken = openFromMenu("公海客户", "青禾食品有限公司");
        operate(taken, "领取");
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("该操作已不可用"));
        ShadowDialog.getLatestDialog().dismiss();

        ShowRecordActivity show = openFromMenu("公海客户", "远航物流有限公司");
        operate(show, "领取");
        confirm();
        waitToast("操作成功");
        JSONObject rec = record("public_customer", "71");
        assertEquals("3", rec.getString("customerState"));
        assertEquals(1, rec.getJSONObject("owner").getInt("id"));
    }

    @Test
    public void transferPicksAnEmployeeAndGivesTheRecordToThem() throws Exception {
        ShowRecordActivity show = openFromMenu("公海客户", "新城置业有限公司");
        operate(show, "转移");
        Intent pick = waitStarted(show);
        assertEquals(ListActivity2.class.getName(), pick.getComponent().getClassName());
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, pick).setup().get();
        ListView rows = find(list.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        rows.performItemClick(null, 2, 2);
        shadowOf(show).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitToast("操作成功");
        assertEquals(3, record("public_customer", "73").getJSONObject("owner").getInt("id"));
    }

    @Test
    public void customerTransferFormStoresThePickedOwner() throws Exception {
        ShowRecordActivity show = openFromList("customer", "嘉禾连锁超市");
        operate(show, "转移");
        Intent transfer = waitStarted(show);
        assertEquals("customerMTransferObject", transfer.getStringExtra("VIEW_ID"));
        FormActivity form = Robolectric.buildActivity(FormActivity.class, transfer).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        FormActivityTest.row(form, "负责人").getShowContentView().performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        ListActivity2 employees = Robolectric.buildActivity(ListActivity2.class, pick).setup().get();
        ListView rows = find(employees.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        rows.performItemClick(null, 2, 2);
        shadowOf(form).receiveResult(pick, shadowOf(employees).getResultCode(), shadowOf(employees).getResultIntent());
        FormActivityTest.submit(form);
        Wait.until(form::isFinishing);
        assertEquals(3, record("customer", "3").getJSONObject("owner").getInt("id"));
        shadowOf(show).receiveResult(transfer, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        Wait.until(() -> rows(show.findViewById(R.id.view_pager)).contains("李娜"));
    }

    @Test
    public void publicCustomerApplyAuditRecoverAndAllocation() throws Exception {
        ShowRecordActivity show = openFromMenu("公海客户", "远航物流有限公司");
        operate(show, "申请");
        waitToast("操作成功");
        assertEquals("2", record("public_customer", "71").getString("customerState"));

        ShowRecordActivity applied = openFromMenu("公海客户", "青禾食品有限公司");
        operate(applied, "申请审核");
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "通过") != null);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "通过").performClick();
        Wait.until(() -> record("public_customer", "72").optString("customerState").equals("3"));
        JSONObject rec = record("public_customer", "72");
        assertEquals("3", rec.getString("customerState"));
        assertEquals(2, rec.getJSONObject("owner").getInt("id"));

        ShowRecordActivity owned = openFromMenu("公海客户", "新城置业有限公司");
        operate(owned, "收回");
        Wait.until(() -> record("public_customer", "73").optString("customerState").equals("1"));
        assertEquals("1", record("public_customer", "73").getString("customerState"));
        Wait.until(() -> rows(owned.findViewById(R.id.view_pager)).contains("空闲"));
        // a customer recovered within the limit asks before it is allocated again
        operate(owned, "分配");
        Intent pick = waitStarted(owned);
        shadowOf(owned).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RECORD_DATA", "{\"id\":3,\"name\":\"李娜\"}"));
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("距离上次回收时间不超过7天"));
        confirm();
        Wait.until(() -> record("public_customer", "73").optString("customerState").equals("3"));
        assertEquals(3, record("public_customer", "73").getJSONObject("owner").getInt("id"));
    }

    @Test
    public void locationCheckInSubmitsThePickedPlace() throws Exception {
        ShowRecordActivity show = openFromMenu("公海客户", "远航物流有限公司");
        operate(show, "定位打卡");
        Intent map = waitStarted(show);
        assertEquals(3, map.getIntExtra("ENTER_WORK_TYPE", 0));
        shadowOf(show).receiveResult(map, Activity.RESULT_OK,
                new Intent().putExtra("GEO_INFO", "{\"address\":\"宝山区同济路1号\",\"longitude\":121.48,\"latitude\":31.35}"));
        confirm();
        waitToast("操作成功");
        assertEquals(31.35, record("public_customer", "71").getDouble("latitude"), 1e-9);
    }

    @Test
    public void linkAuditChartAndPrintOpenTheirScreens() throws Exception {
        ShowRecordActivity show = openFromMenu("公海客户", "新城置业有限公司");
        operate(show, "来源数据");
        Intent source = waitStarted(show);
        assertEquals(ShowRecordActivity.class.getName(), source.getComponent().getClassName());
        assertEquals("华东精密机械有限公司", new JSONObject(source.getStringExtra("RECORD_DATA")).getString("name"));

        operate(show, "审批流程图");
        Intent chart = waitStarted(show);
        Activity process = Robolectric.buildActivity(com.talvidor.crmv.activity.ShowAuditProcessActivity.class, chart).setup().get();
        ListView steps = find(process.getWindow().getDecorView(), ListView.class);
        Wait.until(() -> steps.getAdapter() != null && rows(process.getWindow().getDecorView()).contains("总经理审批"));
        String day = java.time.LocalDate.now().minusDays(6).toString(); // 部门经理审批 started at 9 and was audited at 10, when 总经理审批 started
        assertTrue(rows(process.getWindow().getDecorView()).matches("(?s).*部门经理审批.*" + day + " 09:00:00.*" + day + " 10:00:00.*总经理审批.*" + day + " 10:00:00.*"));

        operate(show, "打印模板");
        Intent print = waitStarted(show);
        Activity models = Robolectric.buildActivity(com.talvidor.crmv.activity.PrintModelActivity.class, print).setup().get();
        Wait.until(() -> rows(models.getWindow().getDecorView()).contains("客户信息表"));
        // the downloaded template is kept among My files, filled with the record
        find(models.getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        FormActivityTest.choose("下载");
        Wait.until(() -> !com.talvidor.crmv.helper.SQLiteHelper.INSTANCE.selectMyFileRecords(app, 1).isEmpty());
        java.io.File file = com.talvidor.crmv.helper.ExternalStorageHelper.INSTANCE.createPrintModelFilePath(app, "客户信息表.txt");
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8).contains("客户名称：新城置业有限公司"));
    }

    /** 打印模板 → 下载 for two records keeps a file for each: My files lists both, each file holding its own record. */
    @Test
    public void printTemplateDownloadsKeepTheirOwnFiles() throws Exception {
        for (String name : new String[] {"远航物流有限公司", "新城置业有限公司"}) {
            ShowRecordActivity show = openFromList("public_customer", name);
            operate(show, "打印模板");
            Activity models = Robolectric.buildActivity(com.talvidor.crmv.activity.PrintModelActivity.class, waitStarted(show)).setup().get();
            ListView list = find(models.getWindow().getDecorView(), ListView.class);
            Wait.until(() -> list.getAdapter().getCount() == 1);
            int before = SQLiteHelper.INSTANCE.selectMyFileRecords(app, 1).size();
            list.performItemClick(null, 0, 0);
            withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "下载").performClick();
            Wait.until(() -> SQLiteHelper.INSTANCE.selectMyFileRecords(app, 1).size() == before + 1);
        }
        java.util.List<com.talvidor.crmv.viewModels.MyFileRecordModel> files = SQLiteHelper.INSTANCE.selectMyFileRecords(app, 1); // newest first
        assertTrue(saved(files.get(0).getName()).contains("新城置业有限公司"));
        assertTrue(saved(files.get(1).getName()).contains("远航物流有限公司"));
    }

    private String saved(String name) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(ExternalStorageHelper.INSTANCE.createPrintModelFilePath(app, name).toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    public void receiveTaskConfirmsAndHandsTheTaskBack() throws Exception {
        ShowRecordActivity show = openFromList("install_task", "嘉禾连锁超市门店安装");
        operate(show, "接收任务");
        confirm();
        Wait.until(show::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
        assertEquals(1, record("install_task", "91").getInt("receiveState"));
    }

    @Test
    public void transportTrackAndPaymentCode() throws Exception {
        ShowRecordActivity show = openFromList("install_task", "嘉禾连锁超市门店安装");
        operate(show, "交通轨迹");
        Intent map = waitStarted(show);
        assertEquals(2, map.getIntExtra("ENTER_WORK_TYPE", 0));
        assertEquals(2, new org.json.JSONArray(map.getStringExtra("TRANSPORT_LOCUS_DATA")).length());

        operate(show, "收款码");
        Wait.until(() -> show.findViewById(R.id.pay_money_code_view).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void newTaskFromDetailOnlyWhileSomethingIsLeftToBuild() throws Exception {
        ShowRecordActivity show = openFromList("install_order_detail", "智能收银台");
        operate(show, "生成任务");
        Intent form = waitStarted(show);
        assertEquals("installTaskMAdd", form.getStringExtra("VIEW_ID"));
        assertTrue(form.getStringExtra("ENTER_URL").endsWith("installTask/detailToTask"));
        JSONObject values = new JSONObject(form.getStringExtra("FORM_VALUES"));
        assertEquals(2, values.getInt("num"));
        assertEquals("智能收银台", values.getString("subject"));

        ShowRecordActivity built = openFromList("install_order_detail", "货架");
        operate(built, "生成任务");
        waitToast("已生成安装单，不能再生成");
    }

    @Test
    public void publicCustomerStateRulesRefuseWrongStates() throws Exception {
        ShowRecordActivity applied = openFromMenu("公海客户", "青禾食品有限公司");
        operate(applied, "申请");
        waitToast("客户不是空闲状态，不能申请");

        ShowRecordActivity idle = openFromMenu("公海客户", "远航物流有限公司");
        operate(idle, "收回");
        waitToast("远航物流有限公司尚未分配，不能收回");
        assertEquals("1", record("public_customer", "71").getString("customerState"));
    }
}
