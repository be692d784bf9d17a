// Stand-in for liblinphone's PayloadType: an audio codec by MIME name.
package org.linphone.core;

public class PayloadType {
    private final String mime;
    boolean enabled = true;

    PayloadType(String mime) {
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }
}
