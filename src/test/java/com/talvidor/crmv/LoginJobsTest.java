package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.github.ihsg.patternlocker.PatternLockerView;
import com.talvidor.crmv.activity.AuditTaskActivity;
import com.talvidor.crmv.activity.DemoActivity;
import com.talvidor.crmv.activity.ExperienceLoginActivity;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.GesturePasswordActivity;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.LoginCompanyListActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.activity.ModifyPasswordActivity;
import com.talvidor.crmv.activity.SettingServerActivity;
import com.talvidor.crmv.activity.ShowRecordActivity;
import com.talvidor.crmv.activity.SystemSettingActivity;
import com.talvidor.crmv.activity.VersionInfoActivity;
import com.talvidor.crmv.dataModels.LoginAccountModel;
import com.talvidor.crmv.fragment.MineFragment;
import com.talvidor.crmv.helper.LanguagesHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import com.talvidor.crmv.viewModels.MineListItemModel;
import com.talvidor.crmv.viewModels.MineListItemType;
import com.talvidor.crmv.viewModels.SystemSettingModel;
import com.talvidor.crmv.views.GesturePasswordView;
import com.talvidor.crmv.widget.PopUpPromptDialog;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** The login jobs from the program's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    StubServer server;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        // fixed http hosts reach the stub server through the JVM proxy setting, https hosts through https.base
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.base", server.url());
        UrlHelper.INSTANCE.setServiceAddress(server.url());
        SharedPreferencesHelper.INSTANCE.putServiceAddress(app, server.url());
        SharedPreferencesHelper.INSTANCE.putAgreePrivacyPolicy(app, true);
        LoginHelper.INSTANCE.setAccountModel(new LoginAccountModel(new JSONObject()));
        LoginHelper.INSTANCE.setTiyan(false);
        LanguagesHelper.INSTANCE.setLanguageName("chs");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); // a phone's working network
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.base");
    }

    // ---- helpers ----

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Intent next(Activity a) {
        Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static String cls(Intent i) { return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName(); }

    static void waitToast(String text) {
        Wait.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The login page (email: login_head, company: login_head2) in the view pager. */
    static View page(Activity login, int headId) {
        ViewGroup pager = login.findViewById(R.id.login_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).findViewById(headId) != null) return pager.getChildAt(i);
        throw new AssertionError("no page");
    }

    static View dialogButton(int id) { return ShadowDialog.getLatestDialog().findViewById(id); }

    static void type(View root, int id, String text) { ((EditText) root.findViewById(id)).setText(text); }

    static void click(LoginActivity login, View page) {
        login.setLastClickTime(0);
        page.findViewById(R.id.login_loginbtn).performClick();
    }

    LoginActivity emailLogin(String email, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        View p = page(login, R.id.login_head);
        type(p, R.id.login_username, email);
        type(p, R.id.login_password, password);
        click(login, p);
        return login;
    }

    void apiLogin(String email) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "123456");
        params.put("loginKind", 2);
        AtomicReference<String> msg = new AtomicReference<>();
        ServerRoundTripTest.login(app, params, msg);
        assertTrue(msg.get(), msg.get().startsWith("true"));
    }

    static Intent launch(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    // ---- server address ----

    @Test
    public void serverAddressIsCheckedSavedListedAndUsed() {
        UrlHelper.INSTANCE.setServiceAddress("http://127.0.0.1:1/");
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        page(login, R.id.login_head).findViewById(R.id.login_set_service_button).performClick();
        Intent toSetting = next(login);
        SettingServerActivity setting = open(SettingServerActivity.class, toSetting);
        String typed = server.url().replace("http://", "").replaceAll("/$", "");
        ((EditText) setting.findViewById(R.id.server_edit_text)).setText(typed);
        setting.findViewById(R.id.confirm_text_view).performClick();
        Wait.until(setting::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals(server.url(), UrlHelper.INSTANCE.getServiceAddress());
        assertEquals(server.url(), SharedPreferencesHelper.INSTANCE.getServiceAddress(app));
        SettingServerActivity again = open(SettingServerActivity.class, new Intent(app, SettingServerActivity.class));
        assertEquals(Arrays.asList(server.url()), SharedPreferencesHelper.INSTANCE.getHistoryServer(app));
        assertEquals(1, ((ListView) again.findViewById(R.id.history_list_view)).getAdapter().getCount());

        shadowOf(login).receiveResult(toSetting, Activity.RESULT_OK, null);
        View p = page(login, R.id.login_head);
        type(p, R.id.login_username, "admin@example.com");
        type(p, R.id.login_password, "123456");
        click(login, p);
        assertEquals(MainActivity.class.getName(), cls(next(login)));
    }

    @Test
    public void serverThatDoesNotAnswerIsRefused() {
        SettingServerActivity setting = open(SettingServerActivity.class, new Intent(app, SettingServerActivity.class));
        ((EditText) setting.findViewById(R.id.server_edit_text)).setText("127.0.0.1:1");
        setting.findViewById(R.id.confirm_text_view).performClick();
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(LanguagesHelper.INSTANCE.getErrorRequestDataFailure()));
        assertFalse(setting.isFinishing());
        assertEquals(server.url(), UrlHelper.INSTANCE.getServiceAddress());
        assertNull(SharedPreferencesHelper.INSTANCE.getHistoryServer(app));
    }

    // ---- log in ----

    @Test
    public void emailLoginReachesMainAndIsSaved() {
        LoginActivity login = emailLogin("admin@example.com", "123456");
        assertEquals(MainActivity.class.getName(), cls(next(login)));
        assertTrue(login.isFinishing());
        assertEquals("admin@example.com", SharedPreferencesHelper.INSTANCE.getLoginParam(app).get("email"));
        assertEquals("admin", LoginHelper.INSTANCE.getAccountModel().getUserName());
    }

    @Test
    public void emptyFieldsAndWrongPasswordStayOnLogin() {
        LoginActivity login = emailLogin("", "123456");
        waitToast("账号不能为空");
        View p = page(login, R.id.login_head);
        type(p, R.id.login_username, "admin@example.com");
        type(p, R.id.login_password, "");
        click(login, p);
        waitToast("密码不能为空");
        ((android.support.v4.view.ViewPager) login.findViewById(R.id.login_viewpager)).setCurrentItem(1);
        click(login, page(login, R.id.login_head2));
        waitToast("企业账号不能为空");

        LoginActivity wrong = emailLogin("admin@example.com", "bad");
        waitToast("账号或密码错误");
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertFalse(wrong.isFinishing());
        assertNull(SharedPreferencesHelper.INSTANCE.getLoginParam(app));
    }

    @Test
    public void offlineLoginFromTheSavedAccount() {
        assertEquals(MainActivity.class.getName(), cls(next(emailLogin("lina@example.com", "123456"))));
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginHelper.INSTANCE.setAccountModel(new LoginAccountModel(new JSONObject()));

        LoginActivity wrong = emailLogin("lina@example.com", "654321");
        waitToast("请在有网络状态下登录");
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        click(login, page(login, R.id.login_head)); // fields filled from the saved login
        assertEquals(MainActivity.class.getName(), cls(shadowOf(login).getNextStartedActivity()));
        assertEquals("lina", LoginHelper.INSTANCE.getAccountModel().getUserName());
        assertNull(shadowOf(wrong).getNextStartedActivity());
    }

    @Test
    public void anotherAccountDropsTheSavedOfflineAccount() {
        next(emailLogin("lina@example.com", "123456"));
        next(emailLogin("lina@example.com", "123456"));
        assertTrue(SharedPreferencesHelper.INSTANCE.getUserInfo(app) != null);
        next(emailLogin("admin@example.com", "123456"));
        assertNull(SharedPreferencesHelper.INSTANCE.getUserInfo(app));
    }

    @Test
    public void privacyConsentIsAskedUntilAgreed() {
        SharedPreferencesHelper.INSTANCE.putAgreePrivacyPolicy(app, false);
        LoginActivity refused = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_text_view).performClick();
        assertTrue(refused.isFinishing());
        assertFalse(SharedPreferencesHelper.INSTANCE.getAgreePrivacyPolicy(app));

        open(LoginActivity.class, new Intent(app, LoginActivity.class));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("服务协议与隐私政策", ((TextView) prompt.findViewById(R.id.title_text_view)).getText().toString());
        prompt.findViewById(R.id.confirm_text_view).performClick();
        assertTrue(SharedPreferencesHelper.INSTANCE.getAgreePrivacyPolicy(app));
        long prompts = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PopUpPromptDialog).count();
        open(LoginActivity.class, new Intent(app, LoginActivity.class));
        assertEquals(prompts, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PopUpPromptDialog).count());
    }

    // ---- company and language ----

    static Intent pick(Intent request, int position) {
        LoginCompanyListActivity list = open(LoginCompanyListActivity.class, request);
        ListView lv = list.findViewById(R.id.list_view);
        Wait.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > position);
        lv.performItemClick(null, position, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        return shadowOf(list).getResultIntent();
    }

    @Test
    public void chooseCompanyAndLanguageThenLogIn() {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        View email = page(login, R.id.login_head), company = page(login, R.id.login_head2);
        Wait.until(() -> email.findViewById(R.id.language_text_view).getVisibility() == View.VISIBLE);
        email.findViewById(R.id.language_text_view).performClick();
        Intent toLanguages = next(login);
        assertEquals(2, toLanguages.getIntExtra("SELECT_TYPE", 0));
        shadowOf(login).receiveResult(toLanguages, Activity.RESULT_OK, pick(toLanguages, 1));
        assertEquals("English", ((TextView) company.findViewById(R.id.language_text_view)).getText().toString());
        assertEquals("en", SharedPreferencesHelper.INSTANCE.getLanguageName(app));

        company.findViewById(R.id.company_list_image_view).performClick();
        Intent toCompanies = next(login);
        shadowOf(login).receiveResult(toCompanies, Activity.RESULT_OK, pick(toCompanies, 0));
        assertEquals("demo", ((EditText) company.findViewById(R.id.login_username)).getText().toString());

        ((android.support.v4.view.ViewPager) login.findViewById(R.id.login_viewpager)).setCurrentItem(1);
        type(company, R.id.login_account, "zhangwei");
        type(company, R.id.login_password, "123456");
        click(login, company);
        assertEquals(MainActivity.class.getName(), cls(next(login)));
        assertEquals("zhangwei", SharedPreferencesHelper.INSTANCE.getLoginParam(app).get("account"));
        assertEquals("en", LanguagesHelper.INSTANCE.getLanguageName());
    }

    // ---- auto-login and the reset-password prompt ----

    static Map<String, Object> companyParams(String account) {
        Map<String, Object> p = new HashMap<>();
        p.put("userId", "demo");
        p.put("account", account);
        p.put("password", "123456");
        p.put("loginKind", 2);
        return p;
    }

    @Test
    public void autoLoginOnLaunchWithSavedParameters() {
        SharedPreferencesHelper.INSTANCE.putLoginParam(app, companyParams("zhangwei"));
        LaunchActivity launch = open(LaunchActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(MainActivity.class.getName(), cls(next(launch)));
        assertEquals("zhangwei", LoginHelper.INSTANCE.getAccountModel().getUserName());
    }

    @Test
    public void launchFallsBackToLoginWhenTheSavedLoginFails() {
        Map<String, Object> wrong = companyParams("zhangwei");
        wrong.put("password", "bad");
        SharedPreferencesHelper.INSTANCE.putLoginParam(app, wrong);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), cls(next(open(LaunchActivity.class, launcher))));
        UrlHelper.INSTANCE.setServiceAddress("http://127.0.0.1:1/");
        assertEquals(LoginActivity.class.getName(), cls(next(open(LaunchActivity.class, launcher))));
    }

    @Test
    public void serverAskingForANewPasswordLeadsToModifyPassword() {
        SharedPreferencesHelper.INSTANCE.putLoginParam(app, companyParams("newbie"));
        LaunchActivity launch = open(LaunchActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Wait.until(() -> LoginHelper.INSTANCE.getAccountModel().getFirstLogin());
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_text_view) != null);
        assertEquals("", SharedPreferencesHelper.INSTANCE.getLoginParam(app).get("password"));
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_text_view).performClick();
        Intent toModify = next(launch);
        assertTrue(toModify.getBooleanExtra("IS_RESET_PASSWORD", false));

        ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, toModify);
        ((EditText) modify.findViewById(R.id.old_password_edit_text)).setText("123456");
        ((EditText) modify.findViewById(R.id.new_password_edit_text)).setText("abc123");
        ((EditText) modify.findViewById(R.id.confirm_password_edit_text)).setText("abc123");
        modify.findViewById(R.id.submit_text_view).performClick();
        assertEquals(LoginActivity.class.getName(), cls(next(modify)));
        Map<String, Object> p = companyParams("newbie");
        p.put("password", "abc123");
        AtomicReference<String> msg = new AtomicReference<>();
        ServerRoundTripTest.login(app, p, msg);
        assertTrue(msg.get(), msg.get().startsWith("true"));
        assertFalse(LoginHelper.INSTANCE.getAccountModel().getFirstLogin());
    }

    // ---- deep links with a ticket ----

    @Test
    public void deepLinksLogInWithTheTicketAndOpenTheirScreen() {
        Intent main = next(open(LaunchActivity.class, launch("crmv://open?type=login&ticket=demo-ticket")));
        assertEquals(MainActivity.class.getName(), cls(main));
        assertEquals("login", main.getStringExtra("TYPE"));
        assertEquals("admin", LoginHelper.INSTANCE.getAccountModel().getUserName());

        Intent record = next(open(LaunchActivity.class, launch("crmv://open?type=check&ticket=demo-ticket&decode=GJ0001")));
        assertEquals(ShowRecordActivity.class.getName(), cls(record));
        assertEquals("customer_follow", record.getStringExtra("MODULE_ID"));
        assertEquals("GJ0001", record.getStringExtra("decode"));

        Intent audit = next(open(LaunchActivity.class, launch("crmv://open?type=audit&ticket=demo-ticket&objectId=51")));
        assertEquals(AuditTaskActivity.class.getName(), cls(audit));
        assertEquals("customer", audit.getStringExtra("MODULE_ID"));
        Intent form = next(open(LaunchActivity.class, launch("crmv://open?type=audit&ticket=demo-ticket&objectId=52")));
        assertEquals(FormActivity.class.getName(), cls(form));
        assertEquals("52", form.getStringExtra("MY_TASK_WF_TASK_ID"));
    }

    @Test
    public void deepLinkWithoutOrWithABadTicket() {
        LaunchActivity missing = open(LaunchActivity.class, launch("crmv://open?type=audit&ticket=demo-ticket"));
        assertEquals("缺少关键参数", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
        LaunchActivity bad = open(LaunchActivity.class, launch("crmv://open?type=login&ticket=nobody"));
        assertEquals(LoginActivity.class.getName(), cls(next(bad)));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
    }

    // ---- trial login ----

    @Test
    public void trialLoginThroughTheTrialHosts() {
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        page(login, R.id.login_head).findViewById(R.id.test_tv).performClick();
        DemoActivity demo = open(DemoActivity.class, next(login));
        ((EditText) demo.findViewById(R.id.demo_login_username)).setText("13800000000");
        ((EditText) demo.findViewById(R.id.demo_login_password)).setText("000000");
        demo.findViewById(R.id.login_loginbtn).performClick();
        waitToast("账号或密码错误");
        ((EditText) demo.findViewById(R.id.demo_login_password)).setText("123456");
        demo.findViewById(R.id.login_loginbtn).performClick();
        Intent toEditions = next(demo);
        assertEquals("https://cloud-service.example/", UrlHelper.INSTANCE.getServiceAddress());

        ExperienceLoginActivity editions = open(ExperienceLoginActivity.class, toEditions);
        TextView spinner = editions.findViewById(R.id.demo_spinner);
        Wait.until(() -> spinner.getText().length() > 0);
        assertEquals("标准版", spinner.getText().toString());
        editions.findViewById(R.id.login_loginbtn).performClick();
        assertEquals(MainActivity.class.getName(), cls(next(editions)));
        assertTrue(LoginHelper.INSTANCE.getTiyan());
        assertEquals("admin", LoginHelper.INSTANCE.getAccountModel().getUserName());
    }

    // ---- gesture lock ----

    static GesturePasswordView gestureOf(View lock) {
        View v = lock;
        while (!(v instanceof GesturePasswordView)) v = (View) v.getParent();
        return (GesturePasswordView) v;
    }

    static void draw(GesturePasswordView view, Integer... cells) {
        view.onComplete((PatternLockerView) view.findViewById(R.id.gesture_lock_view), Arrays.asList(cells));
    }

    @Test
    public void gestureSetThenAskedAfterTheBackgroundTimeout() throws Exception {
        apiLogin("admin@example.com");
        Map<String, Object> interval = new HashMap<>();
        interval.put("id", 1);
        interval.put("moduleId", "employee");
        interval.put("gestureInterval", 1);
        assertTrue(ServerRoundTripTest.post(UrlHelper.INSTANCE.updateRecordUrl("employee"), interval).getBoolean("success"));

        ActivityController<SystemSettingActivity> settings = Robolectric.buildActivity(SystemSettingActivity.class,
                new Intent(app, SystemSettingActivity.class).putExtra("SETTING_TYPE", 2)).setup();
        ListView list = settings.get().findViewById(R.id.list_view);
        list.performItemClick(null, 1, 0);
        GesturePasswordView gesture = gestureOf(ShadowDialog.getLatestDialog().findViewById(R.id.gesture_lock_view));
        draw(gesture, 0, 4, 8);
        draw(gesture, 0, 4, 8);
        Wait.until(() -> LoginHelper.INSTANCE.getAccountModel().isGesture());
        String paw = LoginHelper.INSTANCE.getAccountModel().getGesturePaw();

        apiLogin("admin@example.com"); // the login reads the gesture back
        assertEquals(paw, LoginHelper.INSTANCE.getAccountModel().getGesturePaw());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        assertEquals(GesturePasswordActivity.class.getName(), cls(shadowOf(main.get()).getNextStartedActivity()));
        settings.pause().stop().destroy();
        main.pause().stop().restart().resume(); // back before the interval: no lock
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        main.pause().stop();
        Thread.sleep(1100);
        main.restart();
        Intent lock = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GesturePasswordActivity.class.getName(), cls(lock));
        assertTrue(lock.getBooleanExtra("IS_ONLY_UNLOCK", false));

        GesturePasswordActivity unlock = open(GesturePasswordActivity.class, lock);
        GesturePasswordView view = gestureOf(unlock.findViewById(R.id.gesture_lock_view));
        draw(view, 0, 1, 2);
        assertFalse(unlock.isFinishing());
        draw(view, 0, 4, 8);
        assertTrue(unlock.isFinishing());
    }

    // ---- version check ----

    @Test
    public void newerVersionIsOffered() {
        apiLogin("admin@example.com");
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        AtomicReference<Dialog> upgrade = new AtomicReference<>();
        Wait.until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView msg = d.findViewById(R.id.alert_msg_text_view);
                if (msg != null && msg.getText().toString().contains("优化列表加载速度")) upgrade.set(d);
            }
            return upgrade.get() != null;
        });
        upgrade.get().findViewById(R.id.alert_positive_text_view).performClick();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith(".apk"));

        VersionInfoActivity info = open(VersionInfoActivity.class, new Intent(app, VersionInfoActivity.class));
        ListView list = info.findViewById(R.id.list_view);
        assertEquals("v1.1", ((SystemSettingModel) list.getAdapter().getItem(1)).getDescription());
    }

    // ---- log out ----

    @Test
    public void logoutFromMineTabClearsTheBadge() {
        apiLogin("admin@example.com");
        app.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).edit().putInt("BagerNum", 3).commit();
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        MineFragment mine = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MineFragment) mine = (MineFragment) f;
        ListView list = mine.getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof MineListItemModel && ((MineListItemModel) item).getItemType() == MineListItemType.LOGOUT)
                list.performItemClick(null, i, 0);
        }
        Intent toLogin;
        do toLogin = next(main); while (!cls(toLogin).equals(LoginActivity.class.getName()));
        assertTrue(main.isFinishing());
        assertEquals(0, app.getSharedPreferences("GG_BadgerNum", Context.MODE_PRIVATE).getInt("BagerNum", -1));
        Map<String, Object> check = new HashMap<>();
        check.put("empId", LoginHelper.INSTANCE.getAccountModel().getId());
        Wait.until(() -> !ServerRoundTripTest.post(UrlHelper.INSTANCE.getCheckLoginUrl(), check).optBoolean("success"));
    }
}
