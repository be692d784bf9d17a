/*
 * Handler a launch screen sends FINISH to: it shows a String carried in the message, if any, opens
 * LoginActivity and finishes the activity it holds. Other message codes are ignored.
 */
package com.talvidor.crmv.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.activity.LoginActivity;

public class LaunchActivityHandler extends Handler {
    public static final int FINISH = 1;
    private Activity launchActivity;

    public LaunchActivityHandler(Activity activity) {
        launchActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case FINISH://跳转登录界面
                Intent i = new Intent(launchActivity, LoginActivity.class);
                // Only a String obj is passed to Global.showMessage; an obj of any other type is
                // ignored.
                if (msg.obj != null && msg.obj instanceof String) {
                    Global.showMessage(msg.obj.toString());
                }
                launchActivity.startActivity(i);
                launchActivity.finish();
                break;

            default:
                break;
        }
    }

}
