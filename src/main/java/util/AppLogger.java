/*
 * Writes caught throwables to the Android error log under one tag, with the stack trace attached.
 */
package util;

import android.util.Log;

/**
 * Logs the errors that the app catches and goes on from.
 */
public class AppLogger {
    public static final String TAG = "FilmNoir";

    public static void logException(Exception e) {
        Log.e(TAG, "Caught exception", e);
    }

    public static void logError(Error e) {
        Log.e(TAG, "Caught error", e);
    }
}
