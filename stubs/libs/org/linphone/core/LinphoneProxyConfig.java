// Stand-in for liblinphone's LinphoneProxyConfig: a SIP account (identity and proxy) and its
// registration state.
package org.linphone.core;

public class LinphoneProxyConfig {
    final String identity, proxy;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    public LinphoneProxyConfig(String identity, String proxy) {
        this.identity = identity;
        this.proxy = proxy;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }
}
