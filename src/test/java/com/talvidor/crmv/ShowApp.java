package com.talvidor.crmv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import com.talvidor.crmv.helper.SharedPreferencesHelper;
import com.talvidor.crmv.helper.UrlHelper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the start command. Launches the app under Robolectric the way a launcher does (the manifest's
 * MAIN/LAUNCHER activity), with the server address set to the stub server (started here, or -Dshow.server=URL),
 * follows every activity the app starts, and writes a PNG of each screen to target/screenshots/ once the screen has
 * run -Dshow.seconds (default 20) or started the next one. The fixed hosts in the code go to the same server
 * (http.proxyHost/http.proxyPort, https.base).
 * -Dshow.uri=crmv://open?userId=..&account=..&password=.. hands LaunchActivity a deep link.
 *
 * Run: mvn -q test -Dtest=ShowApp -Dsurefire.failIfNoSpecifiedTests=false [-Dshow.uri=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    @Test
    public void show() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("show.server", "");
        StubServer stub = null;
        if (server.isEmpty()) {
            stub = StubServer.start(0);
            server = stub.url();
        }
        // the fixed http hosts in the code reach the stub server through the JVM's proxy setting
        Uri address = Uri.parse(server);
        System.setProperty("http.proxyHost", address.getHost());
        System.setProperty("http.proxyPort", String.valueOf(address.getPort()));
        if (System.getProperty("https.base") == null) System.setProperty("https.base", server);
        SharedPreferencesHelper.INSTANCE.putServiceAddress(app, server);
        UrlHelper.INSTANCE.setServiceAddress(server);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String uri = System.getProperty("show.uri", "");
        if (!uri.isEmpty()) intent.setData(Uri.parse(uri));
        File dir = new File(System.getProperty("show.dir", "target/screenshots"));
        dir.mkdirs();
        int shown = 0;
        while (intent != null && shown < 10) {
            long until = System.currentTimeMillis() + Long.getLong("show.seconds", 20L) * 1000;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            Intent next = null;
            while (next == null && System.currentTimeMillis() < until) {
                ShadowLooper.idleMainLooper();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) Thread.sleep(100);
            }
            shot(activity, new File(dir, (++shown) + "-" + cls.getSimpleName() + ".png"));
            intent = next;
        }
        if (stub != null) stub.stop();
    }

    private static void shot(Activity activity, File out) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("ShowApp: " + activity.getClass().getName() + " -> " + out.getAbsolutePath());
    }
}
