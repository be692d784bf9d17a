// Stand-in for liblinphone's LinphoneCoreListener: only the call state callback.
package org.linphone.core;

public interface LinphoneCoreListener {
    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
