/*
 * A thin wrapper over android.util.Log that drops every message until setEnabled(true) is called.
 * Tagged variants prefix the tag with "Renvibex.", so tag SmsHandler logs under
 * "Renvibex.SmsHandler".
 */
package com.renvibex.sdk.util;

public class Log {

    private static final String TAG = "Renvibex";
    /**
     * Static and shared by the whole process; logging is off by default.
     */
    private static boolean enabled = false;

    public static void d(String message) {
        if (enabled) {
            android.util.Log.d(TAG, message);
        }
    }
    public static void d(String tag, String message) {
        if (enabled) {
            android.util.Log.d(TAG + "." + tag, message);
        }
    }

    public static void e(String tag, String message, Throwable e) {
        if (enabled) {
            android.util.Log.e(TAG + "." + tag, message, e);
        }
    }

    public static void e(String message, Throwable e) {
        if (enabled) {
            android.util.Log.e(TAG, message, e);
        }
    }

    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }
}
