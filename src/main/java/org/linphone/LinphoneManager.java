package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Holds the one LinphoneCore of the app. It is made on first use (LinphoneService makes it when it
 * starts) and dropped by destroy. Every call state change goes to callState, and an incoming call
 * opens the screen set on LinphoneService.
 */
public class LinphoneManager implements LinphoneCoreListener {

	/** Told of each call state; LinphoneDevice.setcallstate sets it. */
	public interface LinphoneCallStateChangedListener {
		void state(LinphoneCall.State state, String message);
	}

	public static LinphoneCallStateChangedListener callState;

	private static LinphoneManager instance;

	private final LinphoneCore lc;

	private LinphoneManager() {
		lc = new LinphoneCore(this);
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null)
			instance = new LinphoneManager();
		return instance;
	}

	public static LinphoneCore getLc() {
		return getInstance().lc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.lc;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			instance.lc.terminateAllCalls();
			instance = null;
		}
	}

	/** Removes the saved SIP account and its credentials. */
	public void deleteOldAccount() {
		for (LinphoneProxyConfig cfg : lc.getProxyConfigList())
			lc.removeProxyConfig(cfg);
		lc.clearAuthInfos();
	}

	/** Calls the number or SIP address to; displayName is the name shown for it. */
	public void newOutgoingCall(String to, String displayName) {
		if (to != null && to.length() > 0)
			lc.invite(to);
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		if (state == LinphoneCall.State.IncomingReceived && LinphoneService.instance() != null)
			LinphoneService.instance().onIncomingReceived();
		if (callState != null)
			callState.state(state, message);
	}
}
