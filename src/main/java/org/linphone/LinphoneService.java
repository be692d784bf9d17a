package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP core (LinphoneManager) alive while it runs, and opens the in-call screen set by
 * LinphoneDevice.setInCallActivity when a call comes in.
 */
public class LinphoneService extends Service {

	private static LinphoneService instance;

	private Class<? extends Activity> incomingCallActivity;

	/** The running service, or null when it is not started. */
	public static LinphoneService instance() {
		return instance;
	}

	public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
		incomingCallActivity = activity;
	}

	void onIncomingReceived() {
		if (incomingCallActivity != null)
			startActivity(new Intent(this, incomingCallActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		LinphoneManager.getInstance();
	}

	@Override
	public void onDestroy() {
		LinphoneManager.destroy();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
