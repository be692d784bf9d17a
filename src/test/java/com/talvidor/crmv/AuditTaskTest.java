package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.AuditTaskActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity2;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audit tasks from the work menu's pending list: which screen a task opens, and approving it there. */
@RunWith(RobolectricTestRunner.class)
public class AuditTaskTest extends LoggedInTestBase {
    static void login(Application app, String account) {
        Map<String, Object> p = new HashMap<>();
        p.put("userId", "demo");
        p.put("account", account);
        p.put("password", "123456");
        p.put("loginKind", 2);
        AtomicReference<String> msg = new AtomicReference<>();
        LoginHelper.INSTANCE.login(app, p, (ok, m) -> {
            msg.set(ok + ":" + m);
            return Unit.INSTANCE;
        });
        Wait.until(() -> msg.get() != null);
        assertTrue(msg.get(), msg.get().startsWith("true"));
    }

    static JSONObject post(String path, String... kv) {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return ServerRoundTripTest.post(UrlHelper.INSTANCE.getNormalUrl(path), p);
    }

    /** The ids of my tasks of one type, as the pending list asks for them. */
    static String myTasks(String taskType) throws Exception {
        JSONArray a = post("myTaskWF/list", "taskType", taskType).getJSONArray("data");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(b.length() == 0 ? "" : ",").append(a.getJSONObject(i).getString("id"));
        return b.toString();
    }

    /** The pending list as the work menu opens it, on the given quick-switch tab, waiting for rows. */
    static ListActivity2 taskList(Application app, int tab) {
        Intent i = new Intent(app, ListActivity2.class).putExtra("MODULE_ID", "my_task_wf").putExtra("VIEW_ID", "myTaskWFMlist")
                .putExtra("ENTER_TITLE", "待办任务").putExtra("MENU_ID", "106");
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, i).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> rows.getAdapter() != null && loaded(list));
        if (tab > 0) {
            ViewGroup tabs = list.findViewById(R.id.quick_switch_view).findViewById(R.id.content_layout);
            tabs.getChildAt(tab).performClick();
            Wait.until(() -> loaded(list));
        }
        return list;
    }

    /** The list's refresh has ended (a tab switch while it runs would be dropped). */
    static boolean loaded(ListActivity2 list) {
        try {
            Field f = SmartRefreshLayout.class.getDeclaredField("state");
            f.setAccessible(true);
            return f.get(list.findViewById(R.id.list_refresh_layout)).toString().equals("None");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps the row showing the subject and returns the screen the list starts for it. */
    static Intent open(ListActivity2 list, String subject) {
        ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> position(rows, subject) >= 0);
        int pos = position(rows, subject);
        rows.performItemClick(rows.getChildAt(pos), pos, pos);
        AtomicReference<Intent> next = new AtomicReference<>();
        Wait.until(() -> { next.set(shadowOf(list).getNextStartedActivity()); return next.get() != null; });
        return next.get();
    }

    static int position(ListView rows, String subject) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 10000);
        for (int i = 0; i < rows.getChildCount(); i++) if (texts(rows.getChildAt(i)).contains(subject)) return i;
        return -1;
    }

    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }

    static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        d.findViewById(R.id.alert_positive_text_view).performClick();
    }

    @Test
    public void pendingTaskOpensAuditScreenAndApprovingEndsIt() throws Exception {
        Intent next = open(taskList(app, 0), "客户信息变更审批");
        assertEquals(AuditTaskActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("customer", next.getStringExtra("MODULE_ID"));
        assertEquals("51", next.getStringExtra("MY_TASK_WF_TASK_ID"));
        assertTrue(next.getBooleanExtra("MY_TASK_WF_ALLOW_MODIFY", false));

        Activity audit = Robolectric.buildActivity(AuditTaskActivity.class, next).setup().get();
        ViewGroup buttons = audit.findViewById(R.id.operation_layout_9);
        Wait.until(() -> buttons.getChildCount() == 6);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((TextView) buttons.getChildAt(i)).getText().toString().equals("通过")) buttons.getChildAt(i).performClick();
        confirmDialog();
        Wait.until(audit::isFinishing);

        assertEquals("", myTasks("2"));
        JSONArray steps = post("myHistoryTaskWF/list", "processInstanceIds", "p51").getJSONArray("data");
        JSONObject last = steps.getJSONObject(steps.length() - 1);
        assertEquals("通过", last.getString("auditResult"));
        assertEquals("管理员", last.getString("assigneeName"));

        // the handled task now shows on the list's history tab, whose rows open the plain record view
        Intent history = open(taskList(app, 3), "客户信息变更审批");
        assertEquals(ShowRecordActivity.class.getName(), history.getComponent().getClassName());
    }

    /** A contract submitted from its add form waits as a pending task; approving it there shows on the contract's record screen. */
    @Test
    public void submittedRecordBecomesATaskAndItsDecisionReachesTheRecord() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR); // else a saved form asks for them
        ListActivity2 contracts = contracts();
        AuditActionsTest.click(contracts.findViewById(R.id.operation_view), "新增");
        FormActivity add = Robolectric.buildActivity(FormActivity.class, ShowRecordBaseTest.waitStarted(contracts)).setup().get();
        Wait.until(() -> add.getListAdapter() != null && add.getListAdapter().getItemCount() > 0);
        FormActivityTest.type(add, "合同名称", "送审合同");
        FormActivityTest.submit(add);
        FormActivityTest.choose("提交");
        Wait.until(add::isFinishing);

        Activity audit = Robolectric.buildActivity(AuditTaskActivity.class, open(taskList(app, 0), "合同审批：送审合同")).setup().get();
        ViewGroup buttons = audit.findViewById(R.id.operation_layout_9);
        Wait.until(() -> buttons.getChildCount() == 6);
        AuditActionsTest.click(buttons, "通过");
        confirmDialog();
        Wait.until(audit::isFinishing);
        ShowRecordActivity show = Robolectric.buildActivity(ShowRecordActivity.class, open(contracts(), "送审合同")).setup().get();
        Wait.until(() -> ShowRecordBaseTest.rows(show.findViewById(R.id.view_pager)).contains("已通过"));
    }

    /** The contract list as the work menu opens it. */
    private ListActivity2 contracts() {
        Intent i = new Intent(app, ListActivity2.class).putExtra("MODULE_ID", "contract").putExtra("VIEW_ID", "contractMlist")
                .putExtra("ENTER_TITLE", "合同").putExtra("MENU_ID", "122");
        ListActivity2 list = Robolectric.buildActivity(ListActivity2.class, i).setup().get();
        Wait.until(() -> loaded(list) && ((ListView) list.findViewById(R.id.list_view)).getAdapter() != null);
        return list;
    }

    @Test
    public void unclaimedTabClaimsTheTask() throws Exception {
        ListActivity2 list = taskList(app, 1);
        list.findViewById(R.id.right_layout).performClick();
        AuditActionsTest.click(list.findViewById(R.id.operation_view), "认领任务");
        ListView rows = list.findViewById(R.id.list_view);
        Wait.until(() -> position(rows, "跟进记录审批") >= 0);
        int p = position(rows, "跟进记录审批");
        rows.performItemClick(rows.getChildAt(p), p, p);
        list.findViewById(R.id.batch_operation_view).findViewById(R.id.confirm_text_view).performClick();
        confirmDialog();
        Wait.until(() -> position(rows, "跟进记录审批") < 0);
        assertEquals("", myTasks("1"));
        assertTrue(myTasks("2").contains("52"));
    }

    /** 认领任务 on an unclaimed task's form opens its record's edit form; submitting it claims the task, which then opens the audit screen. */
    @Test
    public void unclaimedTaskFormClaimsTheTask() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR); // else a saved form asks for them
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open(taskList(app, 1), "跟进记录审批")).setup().get();
        Wait.until(() -> form.getListAdapter() != null && form.getListAdapter().getItemCount() > 0);
        form.findViewById(R.id.title_view).findViewById(R.id.right_layout).performClick();
        AuditActionsTest.click(form.findViewById(R.id.operation_view), "认领任务");
        confirmDialog();
        FormActivity claim = Robolectric.buildActivity(FormActivity.class, ShowRecordBaseTest.waitStarted(form)).setup().get();
        Wait.until(() -> claim.getListAdapter() != null && claim.getListAdapter().getItemCount() > 0);
        FormActivityTest.submit(claim);
        Wait.until(claim::isFinishing);
        assertEquals("", myTasks("1"));
        assertEquals(AuditTaskActivity.class.getName(), open(taskList(app, 0), "跟进记录审批").getComponent().getClassName());
    }

    @Test
    public void taskTypeOrInquiryPicksTheScreen() throws Exception {
        // an unclaimed task (type 1) opens the plain form with the task extras
        Intent form = open(taskList(app, 1), "跟进记录审批");
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(1, form.getIntExtra("MY_TASK_WF_TASK_TYPE", 0));
        assertEquals("52", form.getStringExtra("MY_TASK_WF_TASK_ID"));

        // a colleague asked about task 51 has a question task: the audit screen in question mode, with the question
        post("myTaskWF/completeTask", "taskId", "51", "inquiryComment", "报价依据是什么？", "inquiryEmployee", "[2]", "audit_result_", "询问");
        login(app, "zhangwei");
        Intent ask = open(taskList(app, 0), "客户信息变更审批");
        assertEquals(AuditTaskActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("IS_QUESTION", false));
        assertEquals("报价依据是什么？", ask.getStringExtra("QUESTION_STRING"));

        // once answered, the asker's task opens the audit screen again, not in question mode
        post("myTaskWF/completeTask", "taskId", ask.getStringExtra("MY_TASK_WF_TASK_ID"), "isPass", "1", "inquiryComment", "报价依据是什么？", "answerComment", "按去年合同价");
        login(app, "admin");
        Intent back = open(taskList(app, 0), "客户信息变更审批");
        assertEquals(AuditTaskActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra("IS_QUESTION", true));
    }
}
