/*
 * Fetches a whole JSON array over HTTP with xUtils and reports to the store's load listener,
 * acting as its own xUtils callback. Calling load while a request is running cancels that request
 * first. onCancelled does nothing, so a superseded request never calls onLoaded.
 */
package com.talvidor.crmv.store;

import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.OnStoreLoadListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public abstract class TreeStore extends BaseStore implements Callback.CommonCallback<String> {
    /**
     * Set to 2 when the load appends and to 1 when it replaces.
     */
    private int resultCode = 0;

    public TreeStore(String module) {
        super(module);
    }

    public TreeStore(String module, String url) {
        super(module, url);
    }

    @Override
    public void load(int page, JSONObject jsonObject, boolean isAdd, OnStoreLoadListener onStoreLoadListener) {
        // The running request is cancelled before listener is replaced, so only the newest call's
        // listener is notified.
        if (refreshing && cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        refreshing = true;
        listener = onStoreLoadListener;
        CommonRequestParams params = new CommonRequestParams(getUrl());
        if (isAdd) {
            resultCode = 2;
        } else {
            resultCode = 1;
        }
        cancelable = x.http().get(params, this);
    }

    @Override
    public void onSuccess(String result) {
        try {
            // The body must be a JSON array at top level. An object or malformed text reports
            // false. total is not changed here.
            datas = new JSONArray(result);
            listener.onLoaded(true);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onLoaded(false);
        }
    }

    @Override
    public void onError(Throwable throwable, boolean isOnCallback) {
        listener.onLoaded(false);
    }

    @Override
    public void onCancelled(Callback.CancelledException e) {

    }

    @Override
    public void onFinished() {

    }
}
