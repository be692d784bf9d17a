/*
 * Debounces taps across the whole app: a call made within 500 ms of the last accepted call returns
 * true and does not reset the timer.
 */
package com.talvidor.crmv.util;

public class ClickTools {
    private static long lastClickTime;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
