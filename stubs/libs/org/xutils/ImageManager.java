// Stand-in for xUtils3 (org.xutils.ImageManager, from x.image()): loads an image URL or file into an ImageView in the background.
package org.xutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.BitmapShader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageManager {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "xutils-image");
        t.setDaemon(true);
        return t;
    });
    /** The last URL asked for each view, so a late load does not overwrite a newer one. */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();

    public void bind(ImageView view, String url) { bind(view, url, null); }

    public void bind(final ImageView view, final String url, final ImageOptions options) {
        if (view == null || url == null) return;
        synchronized (wanted) { wanted.put(view, url); }
        final Handler main = new Handler(Looper.getMainLooper());
        POOL.execute(() -> {
            Bitmap bitmap = null;
            try (InputStream in = url.startsWith("http://") || url.startsWith("https://") ? new URL(url).openStream()
                    : new FileInputStream(url.startsWith("file://") ? url.substring(7) : url)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.w("xutils-image", "load failed: " + url, e);
            }
            if (bitmap == null) return;
            final Bitmap shown = options != null && options.getRadius() > 0 ? round(bitmap, options.getRadius()) : bitmap;
            main.post(() -> {
                synchronized (wanted) { if (!url.equals(wanted.get(view))) return; }
                if (options != null && options.getImageScaleType() != null) view.setScaleType(options.getImageScaleType());
                view.setImageBitmap(shown);
            });
        });
    }

    private static Bitmap round(Bitmap src, int radius) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }
}
