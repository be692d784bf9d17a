// Stand-in for liblinphone's LinphoneAddress: a SIP address such as sip:user@domain, or a bare number.
package org.linphone.core;

public class LinphoneAddress {
    private final String address;

    public LinphoneAddress(String address) {
        this.address = address;
    }

    public String getUserName() {
        String s = address.startsWith("sip:") ? address.substring(4) : address;
        int at = s.indexOf('@');
        return at < 0 ? s : s.substring(0, at);
    }
}
