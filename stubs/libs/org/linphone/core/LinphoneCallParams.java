// Stand-in for liblinphone's LinphoneCallParams.
package org.linphone.core;

public class LinphoneCallParams {
    boolean lowBandwidth;

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }
}
