package com.talvidor.crmv;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import com.talvidor.crmv.helper.LoginHelper;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import stubserver.StubServer;

/** A stub server for one test, the app pointed at it, and a login through LoginHelper as LoginActivity does it. */
final class MineSession {
    static StubServer start(String email) throws Exception {
        StubServer server = StubServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // the network is up and validated (offline accounts send nothing otherwise)
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        SharedPreferencesHelper.INSTANCE.putServiceAddress(app, server.url());
        UrlHelper.INSTANCE.setServiceAddress(server.url());
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", "123456");
        params.put("loginKind", 2);
        SharedPreferencesHelper.INSTANCE.putLoginParam(app, params);
        AtomicReference<String> message = new AtomicReference<>();
        LoginHelper.INSTANCE.login(app, params, (ok, msg) -> {
            message.set(ok + ":" + msg);
            return Unit.INSTANCE;
        });
        Wait.until(() -> message.get() != null);
        assertTrue(message.get(), message.get().startsWith("true"));
        return server;
    }
}
