package fingerprint;

import app.fingerprint.FingerprintException;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

/**
 * Sensor checks over the framework's FingerprintManager, and the one controller that runs the
 * authentications
 */
public abstract class FingerprintController
{
    private static FingerprintControl instance;

    /**
     * @return the controller shared by every authentication
     */
    public static synchronized FingerprintControl getInstance()
    {
        if (instance == null)
        {
            instance = new FingerprintControl();
        }
        return instance;
    }

    /**
     * @param context context to access system services
     * @return true if the device has a fingerprint sensor
     * @throws FingerprintException -5208 when the app may not use the sensor
     */
    public static boolean isFingerprintHardwareDetected(Context context) throws FingerprintException
    {
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        try
        {
            // A device without the fingerprint feature has no such service.
            return fingerprintManager != null && fingerprintManager.isHardwareDetected();
        }
        catch (SecurityException e)
        {
            throw new FingerprintException(-5208, e);
        }
    }

    /**
     * @param context context to access system services
     * @return true if the user has at least one fingerprint enrolled
     */
    public static boolean isFingerprintEnrolled(Context context)
    {
        FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }
}
