// Stand-in for xUtils3's HTTP request task: real HTTP over HttpURLConnection on a pool thread, callbacks on the main thread.
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HttpTask implements Callback.Cancelable, Runnable {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xutils-http");
        t.setDaemon(true);
        return t;
    });

    private final String method;
    private final RequestParams params;
    private final Callback.CommonCallback<Object> callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    @SuppressWarnings("unchecked")
    private HttpTask(String method, RequestParams params, Callback.CommonCallback<?> callback) {
        this.method = method;
        this.params = params;
        this.callback = (Callback.CommonCallback<Object>) callback;
    }

    public static Callback.Cancelable start(String method, RequestParams params, Callback.CommonCallback<?> callback) {
        HttpTask task = new HttpTask(method, params, callback);
        if (callback instanceof Callback.ProgressCallback) task.main.post(((Callback.ProgressCallback<?>) callback)::onWaiting);
        POOL.execute(task);
        return task;
    }

    @Override
    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void run() {
        if (callback instanceof Callback.ProgressCallback) main.post(((Callback.ProgressCallback<?>) callback)::onStarted);
        Object result = null;
        Throwable error = null;
        try {
            if (!cancelled) result = execute();
        } catch (Throwable t) {
            error = t;
        }
        final Object r = result;
        final Throwable e = error;
        main.post(() -> {
            if (cancelled) {
                callback.onCancelled(new Callback.CancelledException("cancelled by user"));
            } else if (e != null) {
                if (x.Ext.isDebug()) Log.w("xutils-http", params.getUri(), e);
                callback.onError(e, false);
            } else {
                try {
                    callback.onSuccess(r);
                } catch (Throwable t) {
                    Log.e("xutils-http", "onSuccess failed", t);
                    callback.onError(t, true);
                }
            }
            callback.onFinished();
        });
    }

    private Object execute() throws IOException {
        boolean get = "GET".equals(method);
        List<RequestParams.Param> query = new ArrayList<>(params.queryParams);
        List<RequestParams.Param> body = new ArrayList<>(params.bodyParams);
        if (get) {
            query.addAll(body);
            query.addAll(params.params);
            body.clear();
        } else {
            body.addAll(params.params);
        }
        String url = params.getUri();
        String qs = urlEncoded(query);
        if (!qs.isEmpty()) url += (url.indexOf('?') < 0 ? "?" : "&") + qs;

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        c.setRequestMethod(method);
        c.setConnectTimeout(params.getConnectTimeout());
        c.setReadTimeout(params.getReadTimeout());
        for (java.util.Map.Entry<String, String> h : params.headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());

        File save = resultType() == File.class ? saveFile() : null;
        long have = save != null && params.isAutoResume() && save.exists() ? save.length() : 0;
        if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
        if (!get) writeBody(c, body);

        int code = c.getResponseCode();
        if (code < 200 || code >= 300) {
            throw new HttpException(code, c.getResponseMessage(), readString(c.getErrorStream()));
        }
        if (save == null) return readString(c.getInputStream());

        boolean append = have > 0 && code == HttpURLConnection.HTTP_PARTIAL;
        long current = append ? have : 0;
        long total = c.getContentLengthLong();
        if (total >= 0) total += current;
        File dir = save.getParentFile();
        if (dir != null) dir.mkdirs();
        long reported = -1;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(save, append)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                if (cancelled) throw new Callback.CancelledException("cancelled by user");
                out.write(buf, 0, n);
                current += n;
                if (total > 0 && callback instanceof Callback.ProgressCallback && (current == total || current - reported >= total / 100)) {
                    reported = current;
                    final long t = total, cur = current;
                    main.post(() -> ((Callback.ProgressCallback<?>) callback).onLoading(t, cur, true));
                }
            }
        }
        return save;
    }

    private void writeBody(HttpURLConnection c, List<RequestParams.Param> body) throws IOException {
        c.setDoOutput(true);
        boolean multipart = params.isMultipart();
        for (RequestParams.Param p : body) multipart |= p.value instanceof File;
        if (params.getRequestBody() != null) {
            c.setRequestProperty("Content-Type", params.getRequestBody().getContentType());
            try (OutputStream out = c.getOutputStream()) { params.getRequestBody().writeTo(out); }
        } else if (multipart) {
            String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setChunkedStreamingMode(0);
            try (OutputStream out = c.getOutputStream()) {
                for (RequestParams.Param p : body) {
                    StringBuilder head = new StringBuilder("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(p.key).append('"');
                    if (p.value instanceof File) {
                        File f = (File) p.value;
                        String type = p.contentType == null || p.contentType.startsWith("multipart/") ? URLConnection.guessContentTypeFromName(f.getName()) : p.contentType;
                        head.append("; filename=\"").append(f.getName()).append("\"\r\nContent-Type: ").append(type != null ? type : "application/octet-stream");
                    } else {
                        head.append("\r\nContent-Type: text/plain; charset=UTF-8");
                    }
                    out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
                    if (p.value instanceof File) Files.copy(((File) p.value).toPath(), out);
                    else out.write(((String) p.value).getBytes(StandardCharsets.UTF_8));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        } else {
            byte[] bytes = urlEncoded(body).getBytes(StandardCharsets.UTF_8);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
        }
    }

    private static String urlEncoded(List<RequestParams.Param> list) {
        StringBuilder sb = new StringBuilder();
        for (RequestParams.Param p : list) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(p.key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(p.value), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String readString(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private File saveFile() throws IOException {
        String path = params.getSaveFilePath();
        return path != null ? new File(path) : File.createTempFile("xutils", null, x.app() != null ? x.app().getCacheDir() : null);
    }

    /** The result type the callback declares (String unless it asks for File); a type variable is looked up one subclass down. */
    private Type resultType() {
        Type seenAs = null;
        for (Class<?> k = callback.getClass(); k != null; seenAs = k.getGenericSuperclass(), k = k.getSuperclass()) {
            for (Type t : k.getGenericInterfaces()) {
                if (t instanceof ParameterizedType && Callback.CommonCallback.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
                    Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
                    TypeVariable<?>[] vars = k.getTypeParameters();
                    for (int i = 0; i < vars.length && seenAs instanceof ParameterizedType; i++) {
                        if (vars[i].equals(a)) return ((ParameterizedType) seenAs).getActualTypeArguments()[i];
                    }
                    return a;
                }
            }
        }
        return String.class;
    }
}
