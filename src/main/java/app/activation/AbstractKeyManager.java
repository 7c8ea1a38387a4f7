/*
 * Chooses which key material protects data and uses it to encrypt and decrypt through ObnezaApi.
 * Subclasses supply the five build methods. getDeviceKey, getKeyForPolicy and getKeyForType pick
 * among those methods using customization settings, the account's getMaxRetries value or the
 * stored getTimeout value. deriveKeyBytes turns the chosen key, optionally prefixed by a
 * challenge, into the raw bytes that the verify commands receive. Any failure while choosing a key
 * is rewrapped as an InternalError ManagerException with code 103.
 */
package app.activation;

import app.obneza.StringUtil;
import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import obneza.ObnezaApi;
import exceptions.ManagerException;
import lombok.SneakyThrows;
import results.CryptoResponse;
import utils.StringUtils;

public abstract class AbstractKeyManager {

    protected static AbstractKeyManager instance;

    public static AbstractKeyManager getInstance() {
        if (instance != null) {
            return instance;
        }

        throw new IllegalStateException("AbstractKeyManager not initialized");
    }

    protected abstract String buildFromSeed(String password) throws ManagerException;
    protected abstract String buildFromDevice() throws ManagerException;
    protected abstract String buildFromHost() throws ManagerException;
    protected abstract String buildFromPassword(String password) throws ManagerException;
    protected abstract String buildDefault();

    /**
     * Legacy mode uses buildDefault; otherwise the configured seed goes through buildFromSeed. Any
     * exception, including one from a build method, becomes InternalError 103.
     */
    public String getDeviceKey() throws ManagerException {
        try {
            if (CustomizationManager.getActiveCustomization().getSettings().isLegacyMode()) {
                return this.buildDefault();
            }

            return this.buildFromSeed(CustomizationManager.getActiveCustomization().getSettings().getSeed());
        } catch (Exception e) {
            String message = StringUtil.replaceAll(CustomizationManager.getActiveCustomization().getSettings().getMessage("InternalError").getText(),
                    "%_ErrorCode_%", "103");
            throw new ManagerException("InternalError",
                    message, e);
        }
    }


    public String getDefaultKey() {
        return this.getKeyForPolicy(AbstractFlowManager.getInstance().getSelectedAccount());
    }

    @SneakyThrows
    public String getKeyForPolicy(ActivationState account) {
        try {
            // Example: in legacy mode a value of 3 returns buildFromHost here. Without legacy
            // mode, 3 matches no case and falls through to getKeyForType. A value of 6 always uses
            // the seed, because it fails the <= 5 test.
            if ((account.getMaxRetries() <= 5) && (CustomizationManager.getActiveCustomization().getSettings().isLegacyMode())) {
                return this.buildFromHost();
            }

            switch (account.getMaxRetries()) {
                case 4:
                    return this.buildFromHost();
                case 5:
                case 6:
                    return this.buildFromSeed(CustomizationManager.getActiveCustomization().getSettings().getSeed());
            }

            return this.getKeyForType(StorageManager.getInstance().getState().getTimeout());
        } catch (Exception e) {
            String message = StringUtil.replaceAll(CustomizationManager.getActiveCustomization().getSettings().getMessage("InternalError").getText(),
                    "%_ErrorCode_%", "103");
            throw new ManagerException("InternalError", message, e);
        }
    }

    /**
     * Type 3 uses the device key, 4 the host key, and 5 the password builder fed with the
     * configured seed. Every other value, including 0 and negative values, gets the default key.
     */
    public String getKeyForType(int protectionType) throws ManagerException {
        try {
            switch (protectionType) {
                case 3:
                    return this.buildFromDevice();
                case 4:
                    return this.buildFromHost();
                case 5:
                    return this.buildFromPassword(CustomizationManager.getActiveCustomization().getSettings().getSeed());
                default:
                    return this.buildDefault();
            }
        } catch (Exception e) {
            String message = StringUtil.replaceAll(CustomizationManager.getActiveCustomization().getSettings().getMessage("InternalError").getText(),
                    "%_ErrorCode_%", "103");
            throw new ManagerException("InternalError", message, e);
        }
    }

    public byte[] encrypt(byte[] data, String challenge, byte otpMode) {
        return this.encryptInternal(data, challenge, otpMode, false);
    }

    /**
     * fallbackMode only changes how many rounds deriveKeyBytes applies, and encrypt always passes
     * false. A non-zero return code from the verify command becomes a ManagerException.
     */
    @SneakyThrows
    public byte[] encryptInternal(byte[] data, String challenge, byte otpMode, boolean fallbackMode) {
        CryptoResponse response = ObnezaApi.verifyCommand((byte) 3, otpMode, this.deriveKeyBytes(challenge, fallbackMode), null, data);
        if (response.getReturnCode() != 0) {
            throw new ManagerException(ActivationUtils.createErrorFromReturnCode(response.getReturnCode()));
        }

        return response.getOutput();
    }

    /**
     * Each round runs command 3 over the current key string, re-encodes the output and feeds that
     * text into the next round. There is one round normally and ten in fallback mode, so the round
     * count changes the result. The final string is decoded back into bytes.
     */
    private byte[] deriveKeyBytes(String challenge, boolean fallbackMode) throws ManagerException {
        String baseKey = this.getKeyForType(StorageManager.getInstance().getState().getTimeout());
        if (challenge != null) {
            // The challenge is prepended, so the same base key with a different challenge yields
            // different bytes. A null challenge leaves the base key unchanged.
            baseKey = challenge + baseKey;
        }

        CryptoResponse response;
        int iterations = 1;
        if (fallbackMode) {
            iterations = 10;
        }

        for(int i = 0; i < iterations; ++i) {
            response = ObnezaApi.executeCommand((byte) 3, baseKey.getBytes());
            if (response.getReturnCode() != 0) {
                throw new ManagerException(ActivationUtils.createErrorFromReturnCode(response.getReturnCode()));
            }

            baseKey = StringUtils.encode(response.getOutput());
        }

        return StringUtils.decode(baseKey);
    }

    @SneakyThrows
    public byte[] decrypt(byte[] data, String challenge, byte otpMode) {
        // Derives the key with a single round, as encrypt does.
        CryptoResponse response = ObnezaApi.verifyCommandAlt((byte) 3, otpMode, this.deriveKeyBytes(challenge, false), null, data);
        if (response.getReturnCode() != 0) {
            throw new ManagerException(ActivationUtils.createErrorFromReturnCode(response.getReturnCode()));
        }

        return response.getOutput();
    }
}
