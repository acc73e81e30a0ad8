/*
 * Wraps android.util.Log. The plain methods always write, while each Dev variant prefixes "### "
 * and writes only when DEBUG is true.
 */
package com.dranoto.sdk.util;

import android.util.Log;

/**
 * 로그에 대한 처리를 하는 클래스입니다.
 */
public class Logger {

    /**
     * DEBUG is a compile-time false constant, so the body of every Dev method is skipped and those
     * messages are never written.
     */
    final static private boolean DEBUG = false;

    public static void logInfoDev(String tag, String message) {
        if (DEBUG) {
            Log.i(tag, "### " + message);
        }
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logErrorDev(String tag, String message) {
        if (DEBUG) {
            Log.e(tag, "### " + message);
        }
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logWarningDev(String tag, String message) {
        if (DEBUG) {
            Log.w(tag, "### " + message);
        }
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logDebugDev(String tag, String message) {
        if (DEBUG) {
            Log.d(tag, "### " + message);
        }
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

}
