/*
 * Shows a throwable to the user in an alert dialog on the current activity, and turns a throwable
 * and its causes into readable text. When no activity exists yet, showError parks the throwable in
 * pendingError until showPendingError is called. logMessage does nothing.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import exceptions.ManagerException;
import ui.ErrorHandler;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;

public abstract class ErrorReporter implements ErrorHandler {

    /**
     * Holds only one throwable: a second showError call made without an activity replaces the
     * first.
     */
    private static Throwable pendingError;

    public static void showError(final Throwable error)
    {
        final Activity activity = DPMobileApplication.getCurrentActivity();
        if (activity == null) {
            // No activity yet (the application is starting): shown when one is set.
            pendingError = error;
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try  {
                    // The activity is looked up again when the runnable runs, so it may differ
                    // from the one checked above.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(DPMobileApplication.getCurrentActivity());
                    dialog.setMessage(describeError(error));
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the dialog throws an Error wrapping the original
                            // throwable from this listener.
                            throw new Error(error);
                        }
                    });
                    dialog.show();
                } catch(Throwable e) {
                    describeError(e);
                }
            }}
        );
    }

    public static void showPendingError() {
        final Throwable error = pendingError;
        // Cleared before showing, so if there is still no activity, showError parks it again
        // instead of losing it.
        pendingError = null;
        if (error != null) {
            showError(error);
        }
    }

    public static void logMessage(final Object caller, final String message) {
        //Not supported
    }

    public static String describeError(Throwable error)
    {
        // Example: a ManagerException "Unable to read static properties file" caused by an
        // IOException "boom" gives that message, a blank line, then "An unexpected error occurred:
        // java.io.IOException - boom". A ManagerException adds only its message.
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        while(true)
        {
            StringBuffer buf = new StringBuffer();
            if(error instanceof ManagerException)
            {
                ManagerException me = (ManagerException)error;
                buf.append(me.getMessage());
                error = me.getCause();
            }
            else
            {
                buf.append("An unexpected error occurred: ");
                buf.append(error.getClass().getName());
                if(!TextUtils.isEmpty(error.getMessage())) {
                    buf.append(" - ");
                    buf.append(error.getMessage());
                }
                error = error.getCause();
            }

            if(!first)
                sb.append("\n\n");
            sb.append(buf.toString());

            if(error == null) {
                break;
            }
            first = false;
        }

        return sb.toString();
    }
}
