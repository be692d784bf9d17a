// Stand-in for xUtils3 (org.xutils.http.RequestParams): URL, headers, parameters and options of one request.
package org.xutils.http;

import org.xutils.common.task.Priority;
import org.xutils.http.app.ParamsBuilder;
import org.xutils.http.body.RequestBody;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    /** One parameter; value is a String, or a File with its content type. */
    static final class Param {
        final String key; final Object value; final String contentType;
        Param(String key, Object value, String contentType) { this.key = key; this.value = value; this.contentType = contentType; }
    }

    private String uri;
    final Map<String, String> headers = new LinkedHashMap<>();
    final List<Param> queryParams = new ArrayList<>();
    final List<Param> bodyParams = new ArrayList<>();
    /** Parameters added without a place: body of a POST, query string of a GET. */
    final List<Param> params = new ArrayList<>();
    private int connectTimeout = 15000, readTimeout = 15000;
    private boolean multipart, autoResume;
    private String saveFilePath;
    private Priority priority;
    private RequestBody requestBody;

    public RequestParams() {}

    public RequestParams(String uri) { this.uri = uri; }

    public RequestParams(String uri, ParamsBuilder builder, String[] signs, String[] cacheKeys) { this.uri = uri; }

    public String getUri() { return uri; }

    public void addHeader(String name, String value) { if (value != null) headers.put(name, value); }

    public void addQueryStringParameter(String name, String value) { add(queryParams, name, value, null); }

    public void addBodyParameter(String name, String value) { add(bodyParams, name, value, null); }

    public void addBodyParameter(String name, File value) { add(bodyParams, name, value, null); }

    public void addBodyParameter(String name, Object value, String contentType) { add(bodyParams, name, value, contentType); }

    /** A list or array value becomes the same key repeated; a null value adds nothing. */
    public void addParameter(String name, Object value) { add(params, name, value, null); }

    private static void add(List<Param> to, String name, Object value, String contentType) {
        if (value == null) return;
        if (value instanceof Iterable) {
            for (Object v : (Iterable<?>) value) add(to, name, v, contentType);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) add(to, name, Array.get(value, i), contentType);
        } else {
            to.add(new Param(name, value instanceof File ? value : String.valueOf(value), contentType));
        }
    }

    /** Values given under name, in any place. */
    public List<Object> getParams(String name) {
        List<Object> out = new ArrayList<>();
        for (List<Param> l : List.of(queryParams, bodyParams, params))
            for (Param p : l) if (p.key.equals(name)) out.add(p.value);
        return out;
    }

    public int getConnectTimeout() { return connectTimeout; }
    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
    public int getReadTimeout() { return readTimeout; }
    public void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }
    public boolean isMultipart() { return multipart; }
    public void setMultipart(boolean multipart) { this.multipart = multipart; }
    public String getSaveFilePath() { return saveFilePath; }
    public void setSaveFilePath(String saveFilePath) { this.saveFilePath = saveFilePath; }
    public boolean isAutoResume() { return autoResume; }
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }
    public Priority getPriority() { return priority; }
    public void setPriority(Priority priority) { this.priority = priority; }
    public RequestBody getRequestBody() { return requestBody; }
    public void setRequestBody(RequestBody requestBody) { this.requestBody = requestBody; }
}
