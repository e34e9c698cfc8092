/*
 * Writes log lines under the tag SmartUV, each prefixed with the calling file and line, and only
 * when BuildConfig.DEBUG is true. Each method logs at the Log level its name matches.
 */
package com.selraria.smartuv.sdk;

import android.util.Log;

public class Trace {
    private static final String TAG = "SmartUV";
    private static final int DEBUG_LEVEL_NONE = 0x00;
    private static final int DEBUG_LEVEL_1 = 0x01;
    private static final int DEBUG_LEVEL_2 = 0x02;
    private static final int DEBUG_LEVEL_3 = 0x03;
    private static final int DEBUG_LEVEL_4 = 0x04;
    private static final int DEBUG_LEVEL_5 = 0x05;
    private static final int DEBUG_LEVEL = DEBUG_LEVEL_5;
    private static boolean DEBUG = false;
    private static Exception e;
    private static StackTraceElement element;
    static {
        // Read once, when the class loads.
        DEBUG = BuildConfig.DEBUG;
    }

    /**
     * Synchronized because e and element are shared static fields. Stack index 0 is this method,
     * so index 1 is its caller.
     */
    public static synchronized void e(String s) {
        if (DEBUG) {
            e = new Exception();
            element = e.getStackTrace()[1];
            Log.e(TAG, String.format("[%s : %s] %s", element.getFileName(), element.getLineNumber(), s));
        }
    }

    public static synchronized void w(String s) {
        if (DEBUG) {
            e = new Exception();
            element = e.getStackTrace()[1];
            Log.w(TAG, String.format("[%s : %s] %s", element.getFileName(), element.getLineNumber(), s));
        }
    }

    public static synchronized void i(String s) {
        if (DEBUG) {
            e = new Exception();
            element = e.getStackTrace()[1];
            Log.i(TAG, String.format("[%s : %d] %s", element.getFileName(), element.getLineNumber(), s));
        }
    }

    /**
     * For example, Trace.d("release interface") called from setInterface logs
     * "[SmartUVManager.java : 192] release interface".
     */
    public static synchronized void d(String s) {
        if (DEBUG) {
            e = new Exception();
            element = e.getStackTrace()[1];
            Log.d(TAG, String.format("[%s : %d] %s", element.getFileName(), element.getLineNumber(), s));
        }
    }

    public static synchronized void v(String s) {
        if (DEBUG) {
            e = new Exception();
            element = e.getStackTrace()[1];
            Log.v(TAG, String.format("[%s : %d] %s", element.getFileName(), element.getLineNumber(), s));
        }
    }
}
