package com.talvidor.crmv;

import android.app.Application;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

/** A test with the stub server on a free port and the app logged in as admin (ServerRoundTripTest.startAndLogin), stopped after each test. */
abstract class LoggedInTestBase {
    StubServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = ServerRoundTripTest.startAndLogin(app);
    }

    @After
    public void stop() {
        server.stop();
    }
}
