// Stand-in for liblinphone's org.linphone.mediastream.Log: writes to android.util.Log.
package org.linphone.mediastream;

public final class Log {
    public static void i(Object... objects) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objects) sb.append(o);
        android.util.Log.i("Linphone", sb.toString());
    }
}
