package logging;

import android.util.Log;

import app.errors.CodedException;

/**
 * The app's log. The lines its callers hand over are authorization codes and passwords, so only
 * their length is written, and nothing under a restricted profile.
 */
public abstract class Logger {

    private static final String TAG = "Obneza";

    public static void log(String message) throws CodedException {
        Log.d(TAG, message.length() + " characters");
    }

    public static void logRestricted(String message) throws CodedException {
    }
}
