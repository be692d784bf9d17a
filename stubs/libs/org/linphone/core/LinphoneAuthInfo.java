// Stand-in for liblinphone's LinphoneAuthInfo: the credentials of a SIP account.
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username, password, domain;

    public LinphoneAuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }
}
