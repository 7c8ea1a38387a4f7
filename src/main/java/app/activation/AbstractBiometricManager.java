/*
 * Declares the biometric operations that a platform subclass must supply: availability checks,
 * authentication, per-account value storage and session clearing. A subclass stores itself in the
 * shared static instance, and getInstance throws IllegalStateException until that has happened.
 */
package app.activation;

import exceptions.ManagerException;

import java.util.Map;

public abstract class AbstractBiometricManager {

    protected static AbstractBiometricManager instance;

    public abstract boolean isAvailable();
    public abstract boolean isSupported();
    public abstract boolean isEnrolled();
    public abstract boolean isEnabled();

    public abstract Map.Entry authenticate(String password, int cipherMode, String reason, String cancelButton, String fallbackMessage, boolean allowDeviceCredentials);

    public abstract String getValue(String accountId);

    public abstract void setValue(String accountId, String data);

    public abstract void clearSession(String accountId) throws ManagerException;

    public static AbstractBiometricManager getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("AbstractBiometricManager not initialized");
    }
}
