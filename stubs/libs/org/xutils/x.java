// Stand-in for xUtils3 (org.xutils.x): entry point to the HTTP client, image loader and view injector.
package org.xutils;

import android.app.Application;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public final class x {
    private static Application app;
    private static final HttpManager HTTP = new HttpManager();
    private static final ImageManager IMAGE = new ImageManager();
    private static final ViewInjector VIEW = new ViewInjector();

    private x() {}

    public static Application app() { return app; }
    public static HttpManager http() { return HTTP; }
    public static ImageManager image() { return IMAGE; }
    public static ViewInjector view() { return VIEW; }

    public static class Ext {
        private static boolean debug;

        public static void init(Application application) {
            app = application;
            // Cookies are kept across requests, as the library does by default.
            if (CookieHandler.getDefault() == null) CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }

        public static void setDebug(boolean d) { debug = d; }

        public static boolean isDebug() { return debug; }
    }
}
