// Stand-in for liblinphone's LinphoneCore (3.x Java API): there is no SIP stack, SIP server or audio
// device here. Accounts are kept but their registration fails; a call placed fails at once ("no SIP
// service here"). Call states reach the listener on the main thread.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
    public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

    private final LinphoneCoreListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final PayloadType[] audioCodecs = {new PayloadType("PCMU"), new PayloadType("PCMA"), new PayloadType("SPEEX")};
    private boolean micMuted;

    public LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    public PayloadType[] getAudioCodecs() { return audioCodecs; }

    public boolean isPayloadTypeEnabled(PayloadType pt) { return pt.enabled; }

    public void enablePayloadType(PayloadType pt, boolean enable) throws LinphoneCoreException { pt.enabled = enable; }

    public void addAuthInfo(LinphoneAuthInfo info) { authInfos.add(info); }

    public void clearAuthInfos() { authInfos.clear(); }

    /** No SIP server answers here, so the registration fails. */
    public void addProxyConfig(LinphoneProxyConfig cfg) {
        cfg.state = RegistrationState.RegistrationFailed;
        proxies.add(cfg);
    }

    public void removeProxyConfig(LinphoneProxyConfig cfg) { proxies.remove(cfg); }

    public LinphoneProxyConfig[] getProxyConfigList() { return proxies.toArray(new LinphoneProxyConfig[0]); }

    public LinphoneCall[] getCalls() { return calls.toArray(new LinphoneCall[0]); }

    public LinphoneCall getCurrentCall() { return calls.isEmpty() ? null : calls.get(0); }

    public boolean isIncall() { return getCurrentCall() != null; }

    public LinphoneAddress getRemoteAddress() {
        LinphoneCall c = getCurrentCall();
        return c == null ? null : c.remote;
    }

    public LinphoneCall invite(String to) {
        final LinphoneCall call = new LinphoneCall(new LinphoneAddress(to));
        calls.add(call);
        report(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        main.post(() -> {
            if (!calls.remove(call)) return;
            report(call, LinphoneCall.State.Error, "no SIP service here");
            report(call, LinphoneCall.State.CallReleased, "Call released");
        });
        return call;
    }

    public void terminateCall(LinphoneCall call) {
        if (!calls.remove(call)) return;
        report(call, LinphoneCall.State.CallEnd, "Call terminated");
        report(call, LinphoneCall.State.CallReleased, "Call released");
    }

    public void terminateAllCalls() {
        for (LinphoneCall c : getCalls()) terminateCall(c);
    }

    public boolean isInConference() { return false; }

    public void terminateConference() { }

    public LinphoneCallParams createDefaultCallParameters() { return new LinphoneCallParams(); }

    /** No call ever comes in here, so there is none to accept. */
    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        throw new LinphoneCoreException("no incoming call to accept");
    }

    public void muteMic(boolean mute) { micMuted = mute; }

    public boolean isMicMuted() { return micMuted; }

    /** No audio device here: tones are not played. */
    public void sendDtmf(char number) { }

    public void stopDtmf() { }

    private void report(final LinphoneCall call, final LinphoneCall.State state, final String message) {
        main.post(() -> {
            call.state = state;
            if (listener != null) listener.callState(this, call, state, message);
        });
    }
}
