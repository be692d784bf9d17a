package com.talvidor.crmv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports each connectivity change (CONNECTIVITY_ACTION) to its callback, with the type name of
 * the connected network (e.g. "WIFI") or null when there is none.
 */
public class NetStatusReceiver extends BroadcastReceiver {

    public interface CallBackNetWork {
        void callBack(String content);
    }

    private CallBackNetWork callBackNetWork;

    public void setCallBackNetWork(CallBackNetWork callBackNetWork) {
        this.callBackNetWork = callBackNetWork;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callBackNetWork == null) return;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        callBackNetWork.callBack(info != null && info.isConnected() ? info.getTypeName() : null);
    }
}
