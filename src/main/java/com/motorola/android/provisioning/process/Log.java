/*
 * Thin static wrappers over android.util.Log: info, err and dbg log under the caller's tag and
 * print "<NULL>" for a null message, except the three-argument err, which passes its message
 * unchanged.
 */
package com.motorola.android.provisioning.process;

/**
 * Logging helpers.
 */
public class Log {
    /* Our logger tag */
    private static final String LOG_TAG = "PROV_OMA_PROVISIONING";

    /**
     * Checks the fixed provisioning tag, not any caller's tag, so callers can gate logging that
     * uses other tags.
     */
    public static boolean isLoggable(int level) {
        return android.util.Log.isLoggable(LOG_TAG, level);
    }

    public static final void info(String tag, Object object) {
        android.util.Log.i(tag, object != null ? object.toString() : "<NULL>");
    }

    public static final void err(String tag, String msg) {
        android.util.Log.e(tag, msg != null ? msg : "<NULL>");
    }

    public static final void err(String tag, String msg, Throwable thr) {
        android.util.Log.e(tag, msg, thr);
    }

    public static final void dbg(String tag, String msg) {
        android.util.Log.d(tag, msg != null ? msg : "<NULL>");
    }
}
