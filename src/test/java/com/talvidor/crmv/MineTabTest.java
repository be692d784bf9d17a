package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.talvidor.crmv.activity.FeedbackActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.activity.ModifyPasswordActivity;
import com.talvidor.crmv.activity.MyFileActivity;
import com.talvidor.crmv.activity.SystemSettingActivity;
import com.talvidor.crmv.activity.UploadRecordActivity;
import com.talvidor.crmv.activity.VersionInfoActivity;
import com.talvidor.crmv.activity.WebViewActivity;
import com.talvidor.crmv.fragment.MineFragment;
import com.talvidor.crmv.helper.ExternalStorageHelper;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.SQLManger;
import com.talvidor.crmv.helper.SQLiteHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.viewModels.MineListItemModel;
import com.talvidor.crmv.viewModels.MineListItemType;
import com.talvidor.crmv.views.GesturePasswordView;
import com.github.ihsg.patternlocker.PatternLockerView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Jobs 43-48 and log out: the Mine tab and the screens its rows open, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Logs in, starts the main screen and taps the Mine row of the given type; answers what it started. */
    private Intent tap(String email, MineListItemType type) throws Exception {
        click(email, type);
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        return next[0];
    }

    private void click(String email, MineListItemType type) throws Exception {
        if (server == null) server = MineSession.start(email);
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MineFragment mine = null;
        for (Object f : main.getSupportFragmentManager().getFragments()) if (f instanceof MineFragment) mine = (MineFragment) f;
        ListView rows = mine.getView().findViewById(R.id.list_view);
        for (int i = 1; i < rows.getAdapter().getCount(); i++)
            if (((MineListItemModel) rows.getAdapter().getItem(i)).getItemType() == type) rows.performItemClick(null, i, i);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick() || true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private String login(String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", "admin@example.com");
        params.put("password", password);
        AtomicReference<String> message = new AtomicReference<>();
        LoginHelper.INSTANCE.login(app, params, (ok, msg) -> {
            message.set(ok + ":" + msg);
            return Unit.INSTANCE;
        });
        Wait.until(() -> message.get() != null);
        return message.get();
    }

    @Test
    public void headerShowsMeAndMyInfoOpensMyRecord() throws Exception {
        Intent info = tap("admin@example.com", MineListItemType.MINE_INFO);
        assertEquals("employeeMView", info.getStringExtra("VIEW_ID"));
        assertTrue(info.getStringExtra("FORM_VALUES").contains("13800000001"));
        TextView name = main.findViewById(R.id.name_text_view);
        assertEquals("管理员", name.getText().toString());

        // avatar 拍照 with no camera app on the device: nothing is started, nothing breaks
        DeviceCardScanTest.freshFileProvider();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        main.findViewById(R.id.avatar_image_view).performClick();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照"));
        assertEquals(null, shadowOf(main).peekNextStartedActivity());
        // avatar from the album: picked, uploaded (base/uploadFile) and set on my record (employee/update)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.avatar_image_view).performClick();
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "相册"));
        File picked = new File(app.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Map<String, Object> me = new HashMap<>();
        me.put("id", "1");
        Wait.until(() -> ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("employee", ""), me).optJSONArray("data")
                .optJSONObject(0).optString("extendDocFile1").contains("\"name\":\"upload"));
    }

    @Test
    public void passwordRulesThenTheNewPasswordLogsIn() throws Exception {
        SystemSettingActivity secure = start(SystemSettingActivity.class, tap("admin@example.com", MineListItemType.SECURE_CENTER));
        ((ListView) secure.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        ModifyPasswordActivity modify = start(ModifyPasswordActivity.class, shadowOf(secure).getNextStartedActivity());
        EditText old = modify.findViewById(R.id.old_password_edit_text), pw = modify.findViewById(R.id.new_password_edit_text),
                confirm = modify.findViewById(R.id.confirm_password_edit_text);
        View submit = modify.findViewById(R.id.submit_text_view);
        old.setText("123456");
        pw.setText("abc789");
        confirm.setText("abc788");
        submit.performClick();
        assertEquals("密码设置不一致", ShadowToast.getTextOfLatestToast());
        old.setText("wrong");
        confirm.setText("abc789");
        submit.performClick();
        Wait.until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        old.setText("123456");
        submit.performClick();
        Wait.until(modify::isFinishing);
        assertTrue(login("abc789").startsWith("true"));
        assertFalse(login("123456").startsWith("true"));
    }

    @Test
    public void gestureLockIsDrawnTwiceToTurnOnAndTurnsOff() throws Exception {
        SystemSettingActivity secure = start(SystemSettingActivity.class, tap("admin@example.com", MineListItemType.SECURE_CENTER));
        ListView rows = secure.findViewById(R.id.list_view);
        rows.performItemClick(null, 1, 1);
        GesturePasswordView draw = (GesturePasswordView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        PatternLockerView lock = draw.findViewById(R.id.gesture_lock_view);
        draw.onComplete(lock, new ArrayList<>(Arrays.asList(0, 4, 8)));
        draw.onComplete(lock, new ArrayList<>(Arrays.asList(0, 4, 7)));
        assertEquals("两次绘制不一致，请重新绘制", ((TextView) draw.findViewById(R.id.title_text_view)).getText().toString());
        draw.onComplete(lock, new ArrayList<>(Arrays.asList(2, 4, 6)));
        draw.onComplete(lock, new ArrayList<>(Arrays.asList(2, 4, 6)));
        Wait.until(() -> LoginHelper.INSTANCE.getAccountModel().isGesture());
        Map<String, Object> me = new HashMap<>();
        me.put("id", "1");
        assertEquals("true", ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("employee", ""), me).getJSONArray("data").getJSONObject(0).optString("isGesture"));
        rows.performItemClick(null, 1, 1);
        Wait.until(() -> !LoginHelper.INSTANCE.getAccountModel().isGesture());
    }

    @Test
    public void feedbackIsStoredOnTheServer() throws Exception {
        FeedbackActivity feedback = start(FeedbackActivity.class, tap("admin@example.com", MineListItemType.FEEDBACK));
        ((EditText) feedback.findViewById(R.id.feedback)).setText("列表加载慢");
        feedback.findViewById(R.id.okbtn).performClick();
        Wait.until(feedback::isFinishing);
        assertEquals(1, ServerRoundTripTest.post(UrlHelper.INSTANCE.getNormalUrl("userFeedback/list"), new HashMap<>()).getInt("total"));
    }

    @Test
    public void myFilesListsAndDeletesSavedFiles() throws Exception {
        server = MineSession.start("admin@example.com");
        File saved = ExternalStorageHelper.INSTANCE.createPrintModelFilePath(app, "报价单.pdf");
        saved.getParentFile().mkdirs();
        assertTrue(saved.createNewFile());
        SQLiteHelper.INSTANCE.insertMyFileRecord(app, "报价单.pdf");
        MyFileActivity files = start(MyFileActivity.class, tap(null, MineListItemType.MY_FILE));
        ListView list = files.findViewById(R.id.list_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(clickText(files.findViewById(R.id.operation_view), "删除"));
        list.performItemClick(null, 0, 0);
        files.findViewById(R.id.confirm_text_view).performClick();
        Wait.until(() -> SQLiteHelper.INSTANCE.selectMyFileRecords(app, 1).isEmpty());
        assertFalse(saved.exists());
    }

    @Test
    public void myFilesRefreshWithAFullPageLoadsMoreAgain() throws Exception {
        server = MineSession.start("admin@example.com");
        SQLiteHelper.INSTANCE.insertMyFileRecord(app, "报价单.pdf");
        MyFileActivity files = start(MyFileActivity.class, tap(null, MineListItemType.MY_FILE));
        ListView list = files.findViewById(R.id.list_view);
        Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        for (int i = 0; i < 30; i++) SQLiteHelper.INSTANCE.insertMyFileRecord(app, "合同" + i + ".pdf");
        SmartRefreshLayout refresh = files.findViewById(R.id.list_refresh_layout);
        refresh.autoRefresh();
        Wait.until(() -> list.getAdapter().getCount() == 30);
        java.lang.reflect.Field f = refresh.getClass().getDeclaredField("enableLoadMore");
        f.setAccessible(true);
        assertTrue(f.getBoolean(refresh));
    }

    @Test
    public void offlineDownloadFillsSqliteAndQueuedRecordsUpload() throws Exception {
        click("lina@example.com", MineListItemType.OFFLINEDOWN);
        Wait.until(() -> "数据下载完毕".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, SQLManger.INSTANCE.readRecordsList(app, "select * from customermlist").size());

        // a delete made while offline, queued as ShowRecordDeleteClickListener queues it
        SQLManger.INSTANCE.creatTable("CREATE TABLE IF NOT EXISTS upload_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,moduleId TEXT,viewId TEXT,parameter TEXT,code TEXT,url TEXT,title TEXT NOT NULL)");
        SQLManger.INSTANCE.insertUploadRecord("upload_record", new String[] {"moduleId", "viewId", "parameter", "url", "title"},
                new String[] {"customer", "customerMView", "{ids=[\"3\"], moduleId=customer, operationId=delete}", UrlHelper.INSTANCE.getBaseDeleteUrl(), "客户详情 删除 2024-05-01 10:00:00"});
        UploadRecordActivity upload = start(UploadRecordActivity.class, tap(null, MineListItemType.OFFLINEUP));
        assertTrue(clickText(upload.findViewById(R.id.operation_view), "一键上传"));
        Wait.until(() -> SQLManger.INSTANCE.readRecords(app, "select * from upload_record").isEmpty());
        Map<String, Object> q = new HashMap<>();
        q.put("id", "3");
        assertEquals(0, ServerRoundTripTest.post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), q).getInt("total"));
    }

    @Test
    public void queuedDeleteStaysWhenTheServerCannotBeReached() throws Exception {
        click("lina@example.com", MineListItemType.OFFLINEDOWN);
        Wait.until(() -> "数据下载完毕".equals(ShadowToast.getTextOfLatestToast()));
        SQLManger.INSTANCE.creatTable("CREATE TABLE IF NOT EXISTS upload_record (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,moduleId TEXT,viewId TEXT,parameter TEXT,code TEXT,url TEXT,title TEXT NOT NULL)");
        SQLManger.INSTANCE.insertUploadRecord("upload_record", new String[] {"moduleId", "viewId", "parameter", "url", "title"},
                new String[] {"customer", "customerMView", "{ids=[\"3\"], moduleId=customer, operationId=delete}", UrlHelper.INSTANCE.getBaseDeleteUrl(), "客户详情 删除 2024-05-01 10:00:00"});
        UploadRecordActivity upload = start(UploadRecordActivity.class, tap(null, MineListItemType.OFFLINEUP));
        server.stop();
        server = null;
        assertTrue(clickText(upload.findViewById(R.id.operation_view), "一键上传"));
        Wait.until(() -> upload.getBatchNum() == 0);
        assertEquals(1, SQLManger.INSTANCE.readRecords(app, "select * from upload_record").size());
    }

    @Test
    public void versionAboutAndLogout() throws Exception {
        VersionInfoActivity version = start(VersionInfoActivity.class, tap("admin@example.com", MineListItemType.VERSION_INFO));
        version.findViewById(R.id.service_agreement_text_view).performClick(); // privacy policy
        assertTrue(shadowOf(version).getNextStartedActivity().getStringExtra("ENTER_URL").contains("privacy"));
        Intent about = tap(null, MineListItemType.ABOUT_US);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getStringExtra("ENTER_URL").startsWith("http"));
        app.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit().putInt("BagerNum", 4).commit();
        assertEquals(LoginActivity.class.getName(), tap(null, MineListItemType.LOGOUT).getComponent().getClassName());
        assertEquals(0, app.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", -1));
        Wait.until(() -> !ServerRoundTripTest.post(UrlHelper.INSTANCE.getNotifyUnreadNumUrl(), new HashMap<>()).optBoolean("success"));
        // the saved password is gone: the next start shows the login screen with the account filled in
        Wait.until(() -> "".equals(com.talvidor.crmv.helper.SharedPreferencesHelper.INSTANCE.getLoginParam(app).get("password")));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = start(LoginActivity.class, LoginJobsTest.next(LoginJobsTest.open(com.talvidor.crmv.activity.LaunchActivity.class, launcher)));
        assertEquals("admin@example.com", ((EditText) LoginJobsTest.page(login, R.id.login_head).findViewById(R.id.login_username)).getText().toString());
    }
}
