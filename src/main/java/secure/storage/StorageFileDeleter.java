/*
 * Deletes a named storage file from the no-backup files directory after validating the name and
 * confirming that FileStorage knows it, reporting failures as SecureStoreException.
 */
package secure.storage;

import android.content.Context;

import app.qrscanner.error.SecureStoreException;

import java.io.File;

public final class StorageFileDeleter {
    public static void deleteStorageFile(String fileName, Context context) {
        try {
            try {
                ValueValidator.validateName(fileName);
                // An unknown name fails with code -4304 before any file is touched.
                if (!FileStorage.containsFileName(fileName, context)) {
                    throw new SecureStoreException(-4304, null, 2, null);
                }
                // The path is the no-backup directory plus the FileStorage-prefixed name; a false
                // result from delete becomes code -4300.
                if (!new File(context.getNoBackupFilesDir().getAbsolutePath() + '/' + FileStorage.withPrefix(fileName)).delete()) {
                    throw new SecureStoreException(-4300, null, 2, null);
                }
            } catch (SecureStoreException e) {
                throw e;
            } catch (Exception e) {
                throw new SecureStoreException(-4300, e);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
