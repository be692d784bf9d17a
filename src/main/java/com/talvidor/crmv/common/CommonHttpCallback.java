/*
 * Adapts the xUtils string callback to the app's HttpCallbackListener, tagging every outcome with
 * the request code given at construction. A reply is parsed as JSON and passed on as success only
 * when its "success" flag is true; otherwise a toast shows the server's message and the listener
 * gets onError. Transport failures also reach onError, and an HTTP 401 opens the login screen
 * once, until Global.isLoginFirst is set again. Cancel and finish events pass straight through.
 */
package com.talvidor.crmv.common;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.activity.LoginActivity;
import com.talvidor.crmv.listener.HttpCallbackListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.x;

public class CommonHttpCallback implements Callback.CommonCallback<String> {

    private final String TAG = "CommonHttpCallback";

    private HttpCallbackListener mHttpCallbackListener;

    /**
     * Returned unchanged on every listener call, so one listener can tell several requests apart.
     */
    private int resultCode;

    public CommonHttpCallback(HttpCallbackListener l, int resultCode){
        mHttpCallbackListener = l;
        this.resultCode = resultCode;
    }

    public static CommonHttpCallback getCallback(HttpCallbackListener l, int resultCode){
        return new CommonHttpCallback(l, resultCode);
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            // A missing "success" key counts as failure, so a body such as {"data":1} goes to
            // onError.
            if(jsonObject.has("success") && jsonObject.getBoolean("success")){
                mHttpCallbackListener.onSuccess(jsonObject, resultCode, result);
            }else{
                // The toast text comes from "msg" first, then "errors" as text, and otherwise a
                // generic network-failure message.
                if(jsonObject.has("msg")){
                    Toast.makeText(x.app(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }else if(jsonObject.has("errors")){
                    Toast.makeText(x.app(), jsonObject.get("errors").toString(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(x.app(), "网络请求失败", Toast.LENGTH_SHORT).show();
                }
                mHttpCallbackListener.onError(resultCode, result);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // An unparseable body reaches onError with its raw text and no toast.
            mHttpCallbackListener.onError(resultCode, result);
        }

    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        if (ex instanceof HttpException) { // 网络错误
            if (((HttpException) ex).getCode() == 401) { // 未授权
                // The flag is cleared after the first redirect, so further 401 replies do not open
                // more login screens; FLAG_ACTIVITY_NEW_TASK is required because the start comes
                // from the application context rather than an activity.
                if(Global.isLoginFirst){
                    Global.showMessage("登录状态失效,请重新登录");
                    Intent intent = new Intent(x.app(),LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    x.app().startActivity(intent);
                    Global.isLoginFirst = false;
                }
            }
        } else { // 其他错误
            Log.d(TAG,"onError" + ex.getMessage());
        }
        // Every error path ends here with an empty body, including 401s after the flag has been
        // cleared.
        mHttpCallbackListener.onError(resultCode, "");
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        mHttpCallbackListener.onCancelled(cex);
    }

    @Override
    public void onFinished() {
        mHttpCallbackListener.onFinished();
    }
}
