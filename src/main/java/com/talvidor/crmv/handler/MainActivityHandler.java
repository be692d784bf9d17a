/*
 * Handler built from a MainActivity that, on message code 1, starts MainActivity as a new task
 * through the application context it keeps instead of the activity. Codes 4 and 5, like any other,
 * reach the default branch and do nothing.
 */
package com.talvidor.crmv.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talvidor.crmv.activity.MainActivity;

public class MainActivityHandler extends Handler {

	private Context mainActivity;

	public MainActivityHandler(MainActivity activity) {
		mainActivity = activity.getApplicationContext();
	}

	public String TAG = "MainActivityHandler";

	private final static int FINISH = 1;// 结束跳转
	public final static int REFRESH_UNREADNUM = 4;// 刷新未读数
	public final static int TO_MESSAGE = 5;// 跳转消息

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case FINISH:// 跳转主activity
			Intent i = new Intent(mainActivity, MainActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
			// application context, not on an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainActivity.startActivity(i);
			break;

		default:
			break;
		}
	}
}
