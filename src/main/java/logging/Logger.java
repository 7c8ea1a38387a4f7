package logging;

import android.util.Log;

import app.errors.CodedException;

/**
 * The app's log. A line goes to the platform log at debug level; under a restricted profile only
 * its length is written, never its text.
 */
public abstract class Logger {

    private static final String TAG = "Obneza";

    public static void log(String message) throws CodedException {
        Log.d(TAG, message);
    }

    public static void logRestricted(String message) throws CodedException {
        Log.d(TAG, message.length() + " characters");
    }
}
