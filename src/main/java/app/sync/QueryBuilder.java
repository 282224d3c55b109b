/*
 * Builds strings by concatenation and writes Android log entries under a caller-given tag. Every
 * joining method routes to one of the two concat overloads, which start with String.valueOf, so a
 * null first argument becomes "null". Later arguments get Java's usual concatenation, which also
 * renders null as "null".
 */
package app.sync;

import android.util.Log;

/** Joins the pieces of paths, queries and messages, and logs failures under a tag. */
public final class QueryBuilder {
    private QueryBuilder() {
    }

    public static String concat(Object first, Object second) {
        // String.valueOf forces string joining from the first operand, so concat(1, 2) gives "12"
        // rather than 3, and concat(null, "x") gives "nullx".
        return String.valueOf(first) + second;
    }

    public static String concat(Object first, Object second, Object third) {
        return String.valueOf(first) + second + third;
    }

    public static String concat3(Object first, Object second, Object third) {
        return concat(first, second, third);
    }

    public static String surround(Object prefix, Object value, Object suffix) {
        return concat(prefix, value, suffix);
    }

    public static String build(Object prefix, Object value, Object suffix) {
        return concat(prefix, value, suffix);
    }

    public static String join(Object first, Object second) {
        return concat(first, second);
    }

    public static String start(Object prefix, Object value) {
        return concat(prefix, value);
    }

    public static String append(Object base, Object suffix) {
        return concat(base, suffix);
    }

    public static void logError(String prefix, String message, String tag) {
        // For example, logError("Failed: ", "timeout", "Sync") logs "Failed: timeout" under the
        // tag "Sync".
        Log.e(tag, prefix + message);
    }

    public static void logWarning(String prefix, String message, String tag) {
        Log.w(tag, prefix + message);
    }
}
