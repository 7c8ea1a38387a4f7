package fingerprint;

import app.fingerprint.AuthCallback;
import app.fingerprint.FingerprintDialog;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

/**
 * Runs one fingerprint authentication at a time with the framework's BiometricPrompt. Each
 * authentication reports once through its AuthCallback and ends with that report.
 */
public class FingerprintControl
{
    /**
     * Help code whose message is the sensor's help text
     */
    private static final int HELP_CODE = -5212;

    private Session current;

    /**
     * One started authentication with the callback it reports to
     */
    private final class Session
    {
        private final CancellationSignal signal = new CancellationSignal();
        private final AuthCallback callback;

        private Session(AuthCallback callback)
        {
            this.callback = callback;
        }

        /**
         * Ends the authentication; only the first report of a session gets through.
         */
        private boolean end()
        {
            synchronized (FingerprintControl.this)
            {
                if (current != this)
                {
                    return false;
                }
                current = null;
            }
            // Takes the prompt down when the report comes before the framework has finished.
            signal.cancel();
            return true;
        }

        private void succeeded()
        {
            if (end())
            {
                callback.onAuthenticationSucceeded();
            }
        }

        private void failed()
        {
            if (end())
            {
                callback.onAuthenticationFailed();
            }
        }

        private void cancelled()
        {
            if (end())
            {
                callback.onAuthenticationCancelled();
            }
        }

        private void help(CharSequence text)
        {
            if (end())
            {
                callback.onAuthenticationHelp(HELP_CODE, String.valueOf(text));
            }
        }

        private void error(int code, CharSequence text)
        {
            if (code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
            {
                cancelled();
            }
            else if (end())
            {
                callback.onAuthenticationError(code, String.valueOf(text));
            }
        }
    }

    private synchronized Session begin(AuthCallback callback)
    {
        current = new Session(callback);
        return current;
    }

    /**
     * @return true while an authentication has not reported yet
     */
    public synchronized boolean isAuthenticating()
    {
        return current != null;
    }

    /**
     * Start authentication with the default dialog configuration
     * @param callback callback to report to
     * @param context activity the prompt is shown over
     */
    public void start(AuthCallback callback, Activity context)
    {
        startWithPrompt(callback, context, new FingerprintDialog.FingerprintDialogBuilder(context).build());
    }

    /**
     * Start authentication with the system's biometric prompt. Its button shows the negative text
     * and reports a failure when confirmation is required, else the cancel text and a cancel.
     * @param callback callback to report to
     * @param context activity the prompt is shown over
     * @param config dialog configuration
     */
    public void startWithPrompt(AuthCallback callback, Activity context, FingerprintDialog config)
    {
        final Session session = begin(callback);
        final boolean confirm = config.isConfirmationRequired();
        try
        {
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context)
                .setTitle(config.getTitle())
                .setSubtitle(config.getSubtitle())
                .setConfirmationRequired(confirm)
                .setNegativeButton(confirm ? config.getNegativeText() : config.getCancelText(),
                    context.getMainExecutor(), (dialog, which) ->
                    {
                        if (confirm)
                        {
                            session.failed();
                        }
                        else
                        {
                            session.cancelled();
                        }
                    });
            if (config.getDescription() != null)
            {
                builder.setDescription(config.getDescription());
            }
            builder.build().authenticate(session.signal, context.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback()
                {
                    @Override
                    public void onAuthenticationError(int code, CharSequence text)
                    {
                        session.error(code, text);
                    }

                    @Override
                    public void onAuthenticationHelp(int code, CharSequence text)
                    {
                        session.help(text);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result)
                    {
                        session.succeeded();
                    }

                    @Override
                    public void onAuthenticationFailed()
                    {
                        session.failed();
                    }
                });
        }
        catch (RuntimeException e)
        {
            // A start that fails leaves no authentication running.
            session.end();
            throw e;
        }
    }

    /**
     * Stops the running authentication, which reports a cancel
     */
    public void stopAuthentication()
    {
        Session session;
        synchronized (this)
        {
            session = current;
        }
        if (session != null)
        {
            session.cancelled();
        }
    }
}
