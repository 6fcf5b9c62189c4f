package com.evdenor.manager;

import android.util.Log;

/**
 * The SDK's log lines. Each call takes its parts as given: a single message, a tag and a message,
 * or a format followed by its arguments. Null parts are logged as "null".
 */
public final class PIOLogger {

    private static final String TAG = "EvdeNor";

    private PIOLogger() {
    }

    public static void v(Object... parts) {
        Log.v(TAG, compose(parts));
    }

    public static void d(Object... parts) {
        Log.d(TAG, compose(parts));
    }

    public static void i(Object... parts) {
        Log.i(TAG, compose(parts));
    }

    public static void w(Object... parts) {
        Log.w(TAG, compose(parts));
    }

    public static void e(Object... parts) {
        Log.e(TAG, compose(parts));
    }

    private static String compose(Object... parts) {
        // No parts logs the text "null" rather than an empty line.
        if (parts == null || parts.length == 0) {
            return "null";
        }
        String first = String.valueOf(parts[0]);
        // Only a first part containing % with arguments after it is tried as a format: "a %d b", 5
        // gives "a 5 b".
        if (parts.length > 1 && first.contains("%")) {
            try {
                return String.format(first, java.util.Arrays.copyOfRange(parts, 1, parts.length));
            } catch (Exception e) {
                // not a format: fall through and join the parts
            }
        }
        // Otherwise parts are joined by single spaces: "x", null, 3 gives "x null 3".
        StringBuilder builder = new StringBuilder(first);
        for (int i = 1; i < parts.length; i++) {
            builder.append(' ').append(parts[i]);
        }
        return builder.toString();
    }
}
