package app.credentials;

import android.content.Context;
import android.provider.Settings;

import app.activation.ActivationUtils;
import app.qrscanner.error.SecureStore;
import app.qrscanner.error.SecureStoreException;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import exceptions.ManagerException;

import java.util.Hashtable;

/**
 * Storage manager over the app's encrypted store files: writeKey opens the named store with its
 * key, the values go into that store, and persistSnapshot writes it back.
 */
public class SecureStorageManager extends StorageManager {
    /** The iteration count of the app's stores, as for the biometric store. */
    private static final int ITERATIONS = 320;
    private final Context context;
    private SecureStore store;

    private SecureStorageManager(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        instance = new SecureStorageManager(context);
    }

    @Override
    protected void writeKey(String key, String value) {
        store = SecureStore.open(key, value, ITERATIONS, context);
    }

    /**
     * A copy, so that the caller may remove keys while it walks it.
     */
    @Override
    protected Hashtable readHashtable() throws ManagerException {
        try {
            return new Hashtable(store.getAll());
        } catch (SecureStoreException e) {
            throw new ManagerException(ActivationUtils.createErrorFromReturnCode(e.getErrorCode()), e);
        }
    }

    @Override
    protected void writeString(String key, String value) {
        store.putString(key, value);
    }

    @Override
    protected void writeBytes(String key, byte[] data) {
        store.putBytes(key, data);
    }

    @Override
    protected void removeKey(String key) {
        store.remove(key);
    }

    @Override
    protected void persistSnapshot(String runtimeKey) throws ManagerException {
        try {
            store.generateAndSave(runtimeKey, ITERATIONS, context);
        } catch (SecureStoreException e) {
            throw new ManagerException(ActivationUtils.createErrorFromReturnCode(e.getErrorCode()), e);
        }
    }

    @Override
    protected void deleteKey(String key) {
        SecureStore.deleteFile(key, context);
    }

    @Override
    protected String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
