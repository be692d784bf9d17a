package com.talvidor.crmv;

import static com.talvidor.crmv.AuditTaskTest.confirmDialog;
import static com.talvidor.crmv.AuditTaskTest.login;
import static com.talvidor.crmv.AuditTaskTest.myTasks;
import static com.talvidor.crmv.AuditTaskTest.open;
import static com.talvidor.crmv.AuditTaskTest.post;
import static com.talvidor.crmv.AuditTaskTest.taskList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.AuditTaskActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.ShowAuditProcessActivity;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each family of actions the audit screen offers on task 51, and batch approval from the list, against the stub server's task store. */
@RunWith(RobolectricTestRunner.class)
public class AuditActionsTest extends LoggedInTestBase {
    private static final String TASK = "客户信息变更审批";

    /** The audit screen of the task, opened from the pending list, with its options loaded. */
    private Activity audit() {
        Activity a = Robolectric.buildActivity(AuditTaskActivity.class, open(taskList(app, 0), TASK)).setup().get();
        ViewGroup options = a.findViewById(R.id.operation_layout_9);
        Wait.until(() -> options.getChildCount() > 0);
        return a;
    }

    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static void opinion(Activity a, String text) {
        ((EditText) a.findViewById(R.id.opinion_edit_text)).setText(text);
    }

    private static void submit(Activity a) {
        a.findViewById(R.id.sure_btn).performClick();
        confirmDialog();
        Wait.until(a::isFinishing);
    }

    /** The picker the screen starts, answered with the given extra as the employee list would. */
    private static void pick(Activity a, int selectType, String key, String value) {
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(ListActivity2.class.getName(), picker.getComponent().getClassName());
        assertEquals("employee", picker.getStringExtra("MODULE_ID"));
        assertEquals(selectType, picker.getIntExtra("SELECT_TYPE", 0));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(key, value));
    }

    /** Steps of the task's process: ended ones with their result, open ones with their handler. */
    private static String steps() throws Exception {
        JSONArray a = post("myHistoryTaskWF/list", "processInstanceIds", "p51").getJSONArray("data");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            b.append(s.optString("name")).append(':').append(s.optString("assigneeName")).append(':')
                    .append(s.has("endTime") ? s.optString("auditResult") : "待审").append(';');
        }
        return b.toString();
    }

    @Test
    public void stageRejectAndRollBack() throws Exception {
        Activity a = audit();
        click(a.getWindow().getDecorView(), "暂存");
        opinion(a, "等客户补充资料");
        submit(a);
        assertEquals("51", myTasks("2"));
        assertEquals("等客户补充资料", post("myTaskWF/list", "id", "51").getJSONArray("data").getJSONObject(0).getString("stagingComment"));

        a = audit();
        click(a.getWindow().getDecorView(), "不通过"); // submits at once, but not without an opinion
        assertEquals("请填写审批意见", ShadowToast.getTextOfLatestToast());
        click(a.getWindow().getDecorView(), "回退");
        opinion(a, "地址有误");
        a.findViewById(R.id.sure_btn).performClick();
        assertEquals(LanguagesHelper.INSTANCE.hintFieldIsRequired(LanguagesHelper.INSTANCE.getUiFormRollBackNode()), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.node_btn).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "提交申请");
        submit(a);
        assertEquals("提交申请:张伟:提交;部门经理审批:管理员:回退;提交申请:张伟:待审;", steps());
    }

    @Test
    public void copyAskAndAnswer() throws Exception {
        Activity a = audit();
        click(a.getWindow().getDecorView(), "抄送");
        a.findViewById(R.id.node_btn).performClick();
        pick(a, 2, "FIELD_VALUE", "[{\"id\":3,\"name\":\"李娜\"}]");
        opinion(a, "请知悉");
        submit(a);

        a = audit();
        click(a.getWindow().getDecorView(), "询问");
        a.findViewById(R.id.node_btn).performClick();
        pick(a, 1, "RECORD_DATA", "{\"id\":2,\"name\":\"张伟\"}");
        opinion(a, "报价依据是什么？");
        submit(a);
        assertEquals("提交申请:张伟:提交;部门经理审批:管理员:抄送;部门经理审批:管理员:询问;"
                + "部门经理审批:管理员:待审;部门经理审批:李娜:待审;部门经理审批:张伟:待审;", steps());

        login(app, "zhangwei");
        a = Robolectric.buildActivity(AuditTaskActivity.class, open(taskList(app, 0), TASK)).setup().get();
        assertEquals("报价依据是什么？", ((EditText) a.findViewById(R.id.opinion_edit_text)).getText().toString());
        a.findViewById(R.id.summit_btn).performClick(); // not without an answer
        assertEquals("请填写回复内容", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.opinion_answer_text)).setText("按去年合同价");
        a.findViewById(R.id.summit_btn).performClick();
        confirmDialog();
        Wait.until(a::isFinishing);
        JSONObject task = post("myTaskWF/getViewIdAndViewDataByTaskId", "taskId", "51");
        assertEquals("询问完成", task.getString("inquiryState"));
    }

    @Test
    public void coHandleAndDelegate() throws Exception {
        Activity a = audit();
        a.findViewById(R.id.right_layout).performClick();
        click(a.findViewById(R.id.operation_view), LanguagesHelper.INSTANCE.getOperationJointAuditingTask());
        pick(a, 2, "FIELD_VALUE", "[{\"id\":2,\"name\":\"张伟\"},{\"id\":3,\"name\":\"李娜\"}]");
        ((EditText) a.findViewById(R.id.input)).setText("请一起核对地址");
        a.findViewById(R.id.sure).performClick();
        Wait.until(a::isFinishing);
        assertTrue(steps(), steps().endsWith("部门经理审批:管理员:协办;部门经理审批:管理员:待审;部门经理审批:张伟:待审;部门经理审批:李娜:待审;"));

        a = audit();
        a.findViewById(R.id.right_layout).performClick();
        click(a.findViewById(R.id.operation_view), LanguagesHelper.INSTANCE.getOperationTransferTask());
        pick(a, 1, "RECORD_DATA", "{\"id\":3,\"name\":\"李娜\"}");
        Wait.until(a::isFinishing);
        assertEquals("", myTasks("2"));
    }

    @Test
    public void operationMenuOpensCompleteFormEditFormAndChart() throws Exception {
        Activity a = audit();
        a.findViewById(R.id.right_layout).performClick();
        click(a.findViewById(R.id.operation_view), LanguagesHelper.INSTANCE.getOperationAuditingTask());
        Intent form = waitStarted(a);
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("myTaskWFMCompleteTask", form.getStringExtra("VIEW_ID"));
        assertEquals(UrlHelper.INSTANCE.getMyTaskWFCompleteTaskUrl(), form.getStringExtra("ENTER_URL"));
        assertEquals("51", new JSONObject(form.getStringExtra("ENTER_SUBMIT_PARAMETERS")).getString("taskId"));

        click(a.findViewById(R.id.operation_view), LanguagesHelper.INSTANCE.getOperationModify()); // the node allows editing the record
        Intent edit = waitStarted(a);
        assertEquals("customermview", edit.getStringExtra("VIEW_ID"));
        assertEquals("2", new JSONObject(edit.getStringExtra("FORM_VALUES")).getString("id"));

        click(a.findViewById(R.id.operation_view), LanguagesHelper.INSTANCE.getOperationAuditChart());
        Intent chart = waitStarted(a);
        assertEquals(ShowAuditProcessActivity.class.getName(), chart.getComponent().getClassName());
        Activity c = Robolectric.buildActivity(ShowAuditProcessActivity.class, chart).setup().get();
        ListView rows = c.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 5); // chart, title, 2 steps, history title
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 10000);
        String shown = AuditTaskTest.texts(rows);
        assertTrue(shown, shown.matches(".*审批列表.*提交申请.*张伟\\|审批结果:\\|提交.*部门经理审批.*管理员\\|审批结果:\\|\\|.*历史审批.*"));
    }

    private static Intent waitStarted(Activity a) {
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void batchApproveFromList() throws Exception {
        post("myTaskWF/claimTasks", "taskIds", "[52]");
        ListActivity2 list = taskList(app, 0);
        list.findViewById(R.id.right_layout).performClick();
        click(list.findViewById(R.id.operation_view), "批量审批");
        ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> AuditTaskTest.position(rows, "跟进记录审批") >= 0 && AuditTaskTest.position(rows, TASK) >= 0);
        for (String s : new String[]{TASK, "跟进记录审批"}) {
            int p = AuditTaskTest.position(rows, s);
            rows.performItemClick(rows.getChildAt(p), p, p);
        }
        list.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        Intent form = waitStarted(list);
        assertEquals("myTaskWFMCompleteTask", form.getStringExtra("VIEW_ID"));
        JSONArray ids = new JSONObject(form.getStringExtra("ENTER_SUBMIT_PARAMETERS")).getJSONArray("taskIds");
        assertEquals(2, ids.length());
        assertEquals(UrlHelper.INSTANCE.getNormalUrl("myTaskWF/completeTask"), form.getStringExtra("ENTER_URL"));
        assertTrue(post("myTaskWF/completeTask", "taskIds", ids.toString(), "audit_result_", "同意", "comment", "").getBoolean("success"));
        assertEquals("", myTasks("2"));
    }
}
