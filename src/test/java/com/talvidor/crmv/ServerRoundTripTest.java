package com.talvidor.crmv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.talvidor.crmv.dataModels.ModuleModel;
import com.talvidor.crmv.helper.HttpRequestHelper;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.ModuleHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** The app's own request helpers against the stub server: login, module metadata, a list, an insert and an update. */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = startAndLogin(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    static JSONObject post(String url, Map<String, Object> params) {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        HttpRequestHelper.INSTANCE.requestOfPost(url, params, (ok, json) -> {
            answer.set(json);
            return Unit.INSTANCE;
        });
        Wait.until(() -> answer.get() != null);
        return answer.get();
    }

    /** The stub server on a free port, the app pointed at it and logged in as admin, as the screen tests start. */
    static StubServer startAndLogin(Context app) throws Exception {
        StubServer server = StubServer.start(0);
        UrlHelper.INSTANCE.setServiceAddress(server.url());
        SharedPreferencesHelper.INSTANCE.putServiceAddress(app, server.url());
        Map<String, Object> params = new HashMap<>();
        params.put("email", "admin@example.com");
        params.put("password", "123456");
        params.put("loginKind", 2);
        AtomicReference<String> message = new AtomicReference<>();
        login(app, params, message);
        assertTrue(message.get(), message.get().startsWith("true"));
        return server;
    }

    static void login(Context app, Map<String, Object> params, AtomicReference<String> message) {
        LoginHelper.INSTANCE.login(app, params, (ok, msg) -> {
            message.set(ok + ":" + msg);
            return Unit.INSTANCE;
        });
        Wait.until(() -> message.get() != null);
    }

    @Test
    public void loginModuleListInsertUpdate() throws Exception {
        assertTrue(!LoginHelper.INSTANCE.getAccountModel().getAuthToken().isEmpty());

        AtomicReference<ModuleModel> module = new AtomicReference<>();
        ModuleHelper.INSTANCE.getModule(app, "customer", m -> {
            module.set(m);
            return Unit.INSTANCE;
        });
        Wait.until(() -> module.get() != null);
        assertTrue(module.get().getViewModel("customerMList") != null);

        Map<String, Object> page = new HashMap<>();
        page.put("page", 1);
        page.put("start", 0);
        page.put("limit", 10);
        int before = post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), page).getInt("total");

        Map<String, Object> record = new HashMap<>();
        record.put("name", "测试客户");
        record.put("moduleId", "customer");
        assertTrue(post(UrlHelper.INSTANCE.getNormalUrl("customer/insert"), record).getBoolean("success"));
        Map<String, Object> search = new HashMap<>(page);
        search.put("searchValue", "测试客户");
        JSONObject found = post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), search);
        assertEquals(before + 1, post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), page).getInt("total"));

        record.put("id", found.getJSONArray("data").getJSONObject(0).getString("id"));
        record.put("name", "测试客户二");
        assertTrue(post(UrlHelper.INSTANCE.updateRecordUrl("customer"), record).getBoolean("success"));
        search.put("searchValue", "测试客户二");
        assertEquals(1, post(UrlHelper.INSTANCE.getRecordUrl("customer", ""), search).getInt("total"));
    }
}
