/*
 * Keeps string values in a SecureStore file named dfmf, alongside fingerprint authentication.
 * authenticate shows a fingerprint dialog and blocks until the inner ResultCallback posts an
 * outcome through notifyResult and postResult, which signal the condition it waits on. getValue,
 * setValue and clearSession each reopen the store through openOrCreateStore. If opening with
 * buildRequest's value fails, it either migrates using buildFallbackRequest's value or deletes the
 * file. install makes a new instance the shared AbstractBiometricManager instance.
 */
package app.credentials;

import android.content.Context;

import app.activation.AbstractBiometricManager;
import app.obneza.CryptoHelper;
import exceptions.EncryptionException;
import app.encryption.EncryptionRequest;
import app.encryption.EncryptionUtils;
import exceptions.ManagerException;
import app.fingerprint.AuthCallback;
import app.fingerprint.FingerprintAuth;
import app.fingerprint.FingerprintDialog;
import app.fingerprint.FingerprintException;
import app.qrscanner.error.SecureStore;
import app.qrscanner.error.SecureStoreException;
import app.qrscanner.error.SecureStoreReader;
import utils.StringUtils;

import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CredentialManager extends AbstractBiometricManager {
    private final ResultCallback listener;
    private final Context context;
    /**
     * Pair of result code and optional message. It is reset to (1, null) at the start of each
     * authenticate call and returned at its end; resultReady is the flag the wait loop checks, so
     * a result posted before await begins is not missed.
     */
    private Map.Entry result;
    private boolean resultReady;
    private Lock lock;
    /**
     * While StringUtils.isEmpty reports this non-empty, getValue returns it for every key instead
     * of reading the store.
     */
    private String fallbackValue = null;
    private Condition ready;

    /**
     * Setting resultReady and signalling happen under the same lock the waiter uses, so
     * authenticate wakes up and sees the flag.
     */
    private void postResult(int result, String data) {
        this.result = new AbstractMap.SimpleEntry(result, data);
        lock.lock();
        resultReady = true;
        ready.signal();
        lock.unlock();
    }

    static void notifyResult(CredentialManager recognizer, int result, String data) {
        recognizer.postResult(result, data);
    }

    /**
     * The key is derived from the device serial only when the identifier type is exactly
     * "device_serial"; any other value, null included, uses the default identifier. runCrypto
     * throws ManagerException without declaring it.
     */
    private String buildRequest() throws EncryptionException, ManagerException {

        String secretKey = CryptoHelper.runCrypto(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91");
        String idType = CustomizationManager.getActiveCustomization().getSettings().getIdentifierType();

        EncryptionRequest request = new EncryptionRequest(secretKey, context);

        if(idType != null && idType.equals("device_serial")) {
            request.setIncludeDeviceId(false);
            request.setIncludeSerial(true);
        } else {
            request.setIncludeDeviceId(true);
            request.setIncludeSerial(false);
        }

        // openOrCreateStore and saveStore both pass this value to SecureStore, so opening and
        // saving follow the same identifier choice.
        return EncryptionUtils.generate(request);
    }

    private String buildFallbackRequest() throws EncryptionException, ManagerException {
        String secretKey = CryptoHelper.runCrypto(
                "877324ACA617D0C30D2C2AF3AC3F0763",
                "947897618E85400C859D743EB48589AFE912EEF1D4C2CC55F8F7573E03DC6F91");

        // Uses the same secret as buildRequest, but calls generateForDevice instead of building a
        // request from settings. Only the migration branch in openOrCreateStore calls this.
        return EncryptionUtils.generateForDevice(secretKey, context);
    }

    private CredentialManager(Context context) {
        fallbackValue = null;
        this.context = context;
        this.listener = new ResultCallback();
    }

    public static void install(Context context) {
        // Each call replaces the shared instance; Session.removeAccount reaches it through
        // AbstractBiometricManager.getInstance.
        AbstractBiometricManager.instance = new CredentialManager(context);
    }

    /**
     * Reopens dfmf on every call and returns null whenever that fails. Example: if opening with
     * buildRequest's value throws and migration is enabled, the store is opened with
     * buildFallbackRequest's value, saved back with buildRequest's value and returned. With
     * migration disabled, the file is deleted and null is returned.
     */
    private SecureStore openOrCreateStore() {

        try {
            return SecureStore.open("dfmf", this.buildRequest(), 320, this.context);
        } catch(EncryptionException | ManagerException e){
            return null;
        }
        // The store throws SecureStoreException without declaring it: it is caught as Exception.
        catch(Exception e) {
            try {

                // Retry with the fallback key and re-save the store with the current key
                if(CustomizationManager.getActiveCustomization().getSettings().isMigrationEnabled()) {
                    SecureStore migratedStore = SecureStore.open("dfmf", this.buildFallbackRequest(), 320, this.context);
                    // Re-saves with buildRequest's value so that later opens can take the first
                    // path.
                    this.saveStore(migratedStore);
                    return migratedStore;
                }

                SecureStore.deleteFile("dfmf", this.context);
                return null;
            } catch (Exception retryError) {
                // If the migration attempt or the delete throws, deletion is tried once more with
                // its own failure ignored, and null is returned.
                try {
                    SecureStore.deleteFile("dfmf", this.context);
                } catch (Exception deleteError) {
                    ;
                }

                return null;
            }
        }
    }

    /**
     * Any failure is ignored, so callers cannot tell whether the store was written.
     */
    private void saveStore(SecureStore store) {
        try {
            store.generateAndSave(this.buildRequest(), 320, this.context);
        } catch (SecureStoreException | EncryptionException | ManagerException e) {
            ;
        }
    }

    @Override
    public Map.Entry authenticate(String prompt, int type, String negativeText, String subtitle, String positiveText, boolean confirmationRequired) {
       // This default is returned when no fingerprints are enrolled, or when the wait is
       // interrupted before a callback sets a result.
       this.result = new AbstractMap.SimpleEntry(1, null);
        if(!this.isSupported()) {
            return this.result;
        } else {
            this.resultReady = false;
            // A new lock and condition are made on each call before the dialog starts, so
            // postResult never finds them unset.
            this.ready = (this.lock = new ReentrantLock()).newCondition();

            try {
                FingerprintDialog.FingerprintDialogBuilder builder = new FingerprintDialog.FingerprintDialogBuilder(this.context)
                        .setTitle(prompt)
                        .setCancelText(negativeText)
                        .setSubtitle(subtitle)
                        .setConfirmationRequired(confirmationRequired);
                if(confirmationRequired)
                    builder.setNegativeText(positiveText);

                FingerprintAuth.authenticate(this.listener, DPMobileApplication.getCurrentActivity(), builder.build());
            } catch (FingerprintException e) {
                // A failure to start is posted as result 1 with no message, so the wait below ends
                // at once.
                this.listener.onAuthenticationError(e.getErrorCode(), null);
            }

            try {
                this.lock.lock();

                while(!this.resultReady) {
                    this.ready.await();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait and returns whatever result is held at that moment.
                ;
            } finally {
                this.lock.unlock();
            }

            return this.result;
        }
    }

    @Override
    public void clearSession(String username) {
        // username is the store key; Session.removeAccount passes a profile's serial number here.
        SecureStore secureStore = this.openOrCreateStore();
        if(secureStore != null) {
            try {
                // The entry is read into fallbackValue before removal, and fallbackValue is reset
                // to "" after the save, so getValue goes back to reading the store.
                fallbackValue = getValue(username);
                secureStore.remove(username);
                this.saveStore(secureStore);
                fallbackValue = "";
            } catch (Exception e) {
               ;
            }
        }
    }

    @Override
    public boolean isEnabled() {
        try {
            return FingerprintAuth.hasFingerprintHardware(this.context);
        // FingerprintAuth throws FingerprintException without declaring it: it is caught as Exception.
        } catch (Exception e) {}

        return false;
    }

    @Override
    public boolean isSupported() {
        try {
            return FingerprintAuth.hasEnrolledFingerprints(this.context);
        } catch (Exception e) {}

        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isEnrolled() {
        return isSupported();
    }

    @Override
    public String getValue(String key) {
        SecureStoreReader secureStoreReader = this.openOrCreateStore();

        if(secureStoreReader == null) {
            return null;
        } else {
            try {

                // Any failure yields null, the same answer as an unopenable store, so null on its
                // own does not say which of the two happened.
                return StringUtils.isEmpty(fallbackValue)? secureStoreReader.getString(key) : fallbackValue;

             } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public void setValue(String key, String value) {
        // Opens, updates and saves the whole store on each call; an unopenable store or any
        // failure drops the change without notice.
        SecureStore secureStore = this.openOrCreateStore();
        if(secureStore != null) {
            try {
                secureStore.putString(value, key);
                this.saveStore(secureStore);
            } catch (Exception e) {
                ;
            }
        }
    }

    /**
     * Result codes as the flows read them: 0 means success (they read the stored value), 3 failed
     * (they ask for the PIN instead), 2 cancelled, and 1 help or error (they show the message).
     */
    private class ResultCallback implements AuthCallback {

        /**
         * The error code is dropped; only the message reaches authenticate's caller, under result
         * 1.
         */
        @Override
        public void onAuthenticationError(int code, String message) {
            CredentialManager.notifyResult(CredentialManager.this, 1, message);
        }

        @Override
        public void onAuthenticationSucceeded() {
            CredentialManager.notifyResult(CredentialManager.this, 0, null);
        }

        @Override
        public void onAuthenticationHelp(int code, String message) {

            // Only this help code forwards its message. Any help event still ends the pending
            // authenticate call with result 1.
            if(code == -5212) {
                CredentialManager.notifyResult(CredentialManager.this, 1, message);
            } else {
                CredentialManager.notifyResult(CredentialManager.this, 1, null);
            }
        }

        @Override
        public void onAuthenticationCancelled() {
            CredentialManager.notifyResult(CredentialManager.this, 2, null);
        }

        @Override
        public void onAuthenticationFailed() {
            CredentialManager.notifyResult(CredentialManager.this, 3, null);
        }
    }
}
