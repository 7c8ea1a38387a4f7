/*
 * Static entry points for an encrypted key-value store. open builds a new instance and runs
 * initialize to validate arguments and load the existing backing file or start empty. deleteFile
 * removes a store's file by name through the shared file helper without touching any open
 * instance.
 */
package app.qrscanner.error;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import secure.storage.MacUtils;
import secure.storage.StorageFileDeleter;

public final class SecureStore extends SecureStoreReader {
    public static final MacUtils helper = new MacUtils();

    public static final void deleteFile(String str, Context mContext) {
        helper.getClass();
        Intrinsics.checkNotNullParameter(str, "fileName");
        Intrinsics.checkNotNullParameter(mContext, "context");
        SecureStoreReader.fileHelper.getClass();
        // Only the file is affected. A SecureStore that is already open keeps its in-memory maps
        // and can write the file again on its next save.
        StorageFileDeleter.deleteStorageFile(str, mContext);
    }

    public static final SecureStore open(String str, String password, int iterations, Context context) {
        helper.getClass();
        Intrinsics.checkNotNullParameter(str, "fileName");
        Intrinsics.checkNotNullParameter(context, "context");
        SecureStore secureStore = new SecureStore();
        secureStore.initialize(str, password, iterations, context);
        return secureStore;
    }
}
