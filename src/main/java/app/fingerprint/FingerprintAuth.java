package app.fingerprint;

import fingerprint.FingerprintController;
import fingerprint.FingerprintControl;
import app.permissions.PermissionCheckHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Fingerprint authenticator class
 */
public abstract class FingerprintAuth
{
    private static FingerprintControl  manager;

    /**
     * Check if all conditions are there
     * @param callback authentication callback
     * @param context context to access system services to get status
     * @throws FingerprintException throw if conditions are not satisfied
     */
    private static void checkPreconditions(AuthCallback callback, Activity context) throws FingerprintException
    {
        // Checks run in a fixed order, so the first failing one decides the error code; a null
        // context fails with -5205 before the callback is looked at.
        if (context == null)
        {
            throw new FingerprintException(-5205);
        }
        if (callback == null)
        {
            throw new FingerprintException(-5206);
        }
        // Uses the application context so the permission and enrollment checks do not depend on
        // the calling Activity's own state.
        if (PermissionCheckHelper.checkPermission(context.getApplicationContext(),
            Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
        {
            throw new FingerprintException(-5208);
        }
        // This also reports -5207 when no fingerprint hardware is present, because
        // hasEnrolledFingerprints returns false in that case.
        if (!hasEnrolledFingerprints(context.getApplicationContext()))
        {
            throw new FingerprintException(-5207);
        }
        // Only one authentication may run at a time; the controller stored by the last start is
        // what is asked here.
        if (manager != null && manager.isAuthenticating())
        {
            throw new FingerprintException(-5209);
        }
    }

    /**
     * Start fingeprint authentication
     * @param controller controller that runs the authentication
     * @param callback authentication callback
     * @param context context to access system services to get status
     * @param config dialog configuration, or null to start without it
     */
    private static void startAuthentication(FingerprintControl controller, AuthCallback callback,
                                     Activity context, FingerprintDialog config)
    {
        // Stored before starting so that cancelAuthentication and the busy check in
        // checkPreconditions reach this controller.
        manager = controller;
        if (config == null)
        {
            controller.start(callback, context);
        }
        else
        {
            manager.startWithPrompt(callback, context, config);
        }
    }

    /**
     * Check if device has fingerprint hardware
     * @param context context to access system services
     * @return true if device has hardware
     */
    public static boolean hasFingerprintHardware(Context context)
    {
        try
        {
            return FingerprintController.isFingerprintHardwareDetected(context);
        }
        catch (FingerprintException fe)
        {
            // Rethrown unwrapped so callers see the original error code rather than -5200.
            throw sneakyThrow(fe);
        }
        catch (Exception e)
        {
            // Any other failure is wrapped under -5200, with the original kept as the cause.
            throw sneakyThrow(new FingerprintException(-5200, e));
        }
    }

    /**
     * Checks whether the user has fingerprints already set
     * @param context context to access system services
     * @return true if user has fingerprints set
     */
    public static boolean hasEnrolledFingerprints(Context context)
    {
        try
        {
            // Enrollment is queried only when hardware is detected, so a device without hardware
            // returns false instead of throwing.
            if (hasFingerprintHardware(context))
            {
                return FingerprintController.isFingerprintEnrolled(context);
            }
            return false;
        }
        catch (Exception e)
        {
            // hasFingerprintHardware rethrows FingerprintException without declaring it
            if (e instanceof FingerprintException)
            {
                // Passed through so that the error code from hasFingerprintHardware is kept.
                throw sneakyThrow(e);
            }
            throw sneakyThrow(new FingerprintException(-5200, e));
        }
    }

    /**
     * Cancel currently running fingerprint authentication
     */
    public static void cancelAuthentication()
    {
        // Does nothing when no authentication has ever started or none is running.
        if (manager != null && manager.isAuthenticating())
        {
            manager.stopAuthentication();
        }
    }

    /**
     * Start authentication with {@link FingerprintDialog}
     * @param authCallback callback to get updates on authentication
     * @param config authentication dialog configuration
     */
    public static void authenticate(AuthCallback authCallback, Activity context,
                                    FingerprintDialog config)
    {
        try
        {
            checkPreconditions(authCallback, context);
            // This method always needs a dialog configuration, so it rejects null here even though
            // startAuthentication can start without one.
            if (config == null)
            {
                throw new FingerprintException(-5204);
            }
            startAuthentication(FingerprintController.getInstance(), authCallback, context,config);
        }
        catch (FingerprintException fe)
        {
            // FingerprintException is checked but this method does not declare it, so it leaves
            // through sneakyThrow.
            throw sneakyThrow(fe);
        }
        catch (Exception e)
        {
            throw sneakyThrow(new FingerprintException(-5200, e));
        }
    }

    /**
     * Throws a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so any Throwable leaves as-is without being declared;
        // the RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
