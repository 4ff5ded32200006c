/*
 * Routes logging calls to android.util.Log under one fixed tag and folds the caller's tag into the
 * text, so all output from this package can be filtered by a single tag. The debug and verbose
 * methods write nothing and return 0. The info, warn, error, wtf and println methods forward to
 * Android and return its result.
 */
package jp.co.velralio.isdk.browserservlet;

public class Log {
    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG   = android.util.Log.DEBUG;
    public static final int INFO    = android.util.Log.INFO;
    public static final int WARN    = android.util.Log.WARN;
    public static final int ERROR   = android.util.Log.ERROR;
    public static final int ASSERT  = android.util.Log.ASSERT;
    /**
     * This is the Android tag for every forwarded call, and the caller's tag only prefixes the
     * message: e("SettingServlet", "x") logs "SettingServlet:x" under "BRServlet".
     */
    private static String TAG = "BRServlet";
    /**
     * Private, so the class is used only through its static methods.
     */
    private Log() {
        // Do nothing.
    }
    /**
     * Writes nothing and returns 0, but callers still build their message strings before the call.
     */
    public static int d(String tag, String msg) {
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(TAG, tag + ":" + msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(TAG, tag + ":" + msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(TAG, tag + ":" + msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return android.util.Log.i(TAG, tag + ":" + msg, tr);
    }

    /**
     * The level is checked against the fixed tag, so the tag argument does not change the answer.
     */
    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(TAG, level);
    }

    public static int println(int priority, String tag, String msg) {
        return android.util.Log.println(priority, TAG, tag + ":" + msg);
    }

    public static int v(String tag, String msg) {
        return 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return 0;
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(TAG, tag + ":" + msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(TAG, tag + ":" + msg, tr);
    }

    /**
     * With no message to prefix, the caller's tag is joined to the fixed tag instead, giving an
     * Android tag like "BRServlet:SettingServlet".
     */
    public static int w(String tag, Throwable tr) {
        return android.util.Log.w(TAG + ":" + tag, tr);
    }

    public static int wtf(String tag, String msg) {
        return android.util.Log.wtf(TAG, tag + ":" + msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return android.util.Log.wtf(TAG, tag + ":" + msg, tr);
    }

    public static int wtf(String tag, Throwable tr) {
        return android.util.Log.wtf(TAG + ":" + tag, tr);
    }
}
