package com.talvidor.crmv.listener;

import android.content.Context;
import android.util.Log;

import com.hyphenate.EMConnectionListener;

/**
 * Follows the connection of the enterprise chat (Easemob) client.
 */
public class QXConnectionListener implements EMConnectionListener {
    public QXConnectionListener(Context context) {
    }

    @Override
    public void onConnected() {
        Log.i("QXConnectionListener", "connected");
    }

    @Override
    public void onDisconnected(int errorCode) {
        Log.i("QXConnectionListener", "disconnected: " + errorCode);
    }
}
