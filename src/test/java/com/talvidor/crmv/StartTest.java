package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.talvidor.crmv.activity.LaunchActivity;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.activity.MainActivity;
import com.talvidor.crmv.dataModels.LoginAccountModel;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** The program's start: launcher, login screen, main screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1"); // the version check's fixed host reaches the stub server
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        SharedPreferencesHelper.INSTANCE.putServiceAddress(app, server.url());
        UrlHelper.INSTANCE.setServiceAddress(server.url());
        LoginHelper.INSTANCE.setAccountModel(new LoginAccountModel(new JSONObject()));
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void launcherShowsLoginThenMainWithItsTabs() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent toLogin = LoginJobsTest.next(LoginJobsTest.open(LaunchActivity.class, launcher));
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = LoginJobsTest.open(LoginActivity.class, toLogin);
        LoginJobsTest.dialogButton(R.id.confirm_text_view).performClick(); // the privacy prompt of the first start
        View email = LoginJobsTest.page(login, R.id.login_head);
        LoginJobsTest.type(email, R.id.login_username, "admin@example.com");
        LoginJobsTest.type(email, R.id.login_password, "123456");
        LoginJobsTest.click(login, email);
        Intent toMain = LoginJobsTest.next(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = LoginJobsTest.open(MainActivity.class, toMain);
        assertEquals(5, ((ViewPager) main.findViewById(R.id.main_view_page)).getAdapter().getCount());
        for (int tab : new int[] {R.id.main_radio_button, R.id.message_radio_button, R.id.work_radio_button, R.id.support_radio_button, R.id.mine_radio_button})
            assertNotNull(main.findViewById(tab));
        main.findViewById(R.id.mine_radio_button).performClick();
        assertEquals(4, ((ViewPager) main.findViewById(R.id.main_view_page)).getCurrentItem());
    }
}
