package com.talvidor.crmv.util;

import com.talvidor.crmv.common.CommonRequestParams;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.x;

/** GET requests with the common parameters, answered with the body text or an error. */
public class Xutils {
    private static final Xutils instance = new Xutils();

    public interface XCallBack {
        void onResponse(String response);

        void onError();
    }

    public static Xutils getInstance() {
        return instance;
    }

    public void get(String url, Map<String, String> params, final XCallBack callback) {
        CommonRequestParams requestParams = new CommonRequestParams(url);
        for (Map.Entry<String, String> e : params.entrySet())
            requestParams.addQueryStringParameter(e.getKey(), e.getValue());
        x.http().get(requestParams, new Callback.CommonCallback<String>() {
            @Override public void onSuccess(String result) { callback.onResponse(result); }
            @Override public void onError(Throwable ex, boolean isOnCallback) { callback.onError(); }
            @Override public void onCancelled(CancelledException cex) { }
            @Override public void onFinished() { }
        });
    }
}
