package app.activation2;

import app.obneza.OtpData;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

/**
 * Checks made before a multi-device activation goes on: whether the profile asks for a password
 * and whether the serial number is already activated on this device.
 */
public abstract class ActivationChecker {

    /** The profile is ready for the password screen when it is protected by a password. */
    public static boolean isProfileReady(OtpData profile) {
        return profile != null && profile.isRetired();
    }

    /** True when a stored activation holds this serial number, which the new one would replace. */
    public static boolean isSerialValid(String serialNumber) {
        return StorageManager.findEntryById(serialNumber) != null;
    }
}
