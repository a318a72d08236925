/*
 * Sends all SDK log output to the platform log under one tag, at each level from verbose to wtf.
 */
package io.jalvato.internal.log;

import android.util.Log;

/**
 * SDK log. Messages take printf-style arguments; without arguments the message is used as is.
 */
public class Logger {
    private static final String TAG = "Jalvato";

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /**
     * A call with a message and a single Throwable picks this overload over the varargs one, so
     * the stack trace is logged.
     */
    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void wtf(String format, Object... args) {
        Log.wtf(TAG, format(format, args));
    }

    public static void wtf(String message, Throwable throwable) {
        Log.wtf(TAG, String.valueOf(message), throwable);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is used as it is, so a literal % needs no escaping. With
        // arguments, String.format applies and throws if the format does not fit them.
        return args.length == 0 ? String.valueOf(format) : String.format(format, args);
    }
}
