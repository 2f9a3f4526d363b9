/*
 * A process-wide switch for debug logging: log writes to Android's debug log under the current tag
 * only while enabled, which starts off.
 */
package app.imaging;

import android.util.Log;

public abstract class DebugLog {

    private static boolean enabled = false;
    private static String tag = "***";

    public static void log(String s) {
        if (!enabled)
            return;
        Log.d(tag, s);
    }

    public static void setEnabled(boolean val) {
        enabled = val;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setTag(String _tag) {
        tag = _tag;
    }
}
