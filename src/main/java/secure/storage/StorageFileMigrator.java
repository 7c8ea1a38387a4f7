/*
 * Moves a prefixed storage file from the regular files directory into the no-backup directory when
 * its first four characters match an accepted storage version and, for storageVersion0006, the
 * fifth character is 0, 1 or 2. If a file already sits at the destination, the old file is copied
 * beside it under a timestamped name instead. The source is deleted only after its copy succeeds;
 * absent files and files that fail the checks are left in place.
 */
package secure.storage;

import android.content.Context;

import app.collections.ArrayOpsCore;
import app.qrscanner.error.SecureStoreException;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class StorageFileMigrator {

    public static final void migrateToNoBackupDir(String fileName, Context context) throws SecureStoreException,
            IOException, IllegalAccessException, InvocationTargetException {
        String name = FileStorage.withPrefix(fileName);
        File storageFile = new File(context.getFilesDir().getAbsolutePath() + "/" + name);
        File newFile = new File(context.getNoBackupFilesDir().getAbsolutePath() + "/" + name);

        // migrate if it's necessary
        if (storageFile.exists()) {
            String storageFileContent = FileStorage.readFileText(storageFile);

            // Blank files and files shorter than four characters are skipped because no version
            // prefix can be read.
            if (storageFileContent.length() >= 4 && !StringsKt.isBlank(storageFileContent)) {
                String prefixVersion = storageFileContent.substring(0, 4);
                String storageVersion0006 = StorageConstants.storageVersion0006;
                // storageVersion0001 and storageVersion0002 are not in this list, so files with
                // those prefixes are not moved.
                List storageVersions = ArrayOpsCore.listOf(new String[]{StorageConstants.storageVersion0003,
                        StorageConstants.storageVersion0004, StorageConstants.storageVersion0005, storageVersion0006});
                boolean useStorage = prefixVersion.length() > 0 && !StringsKt.isBlank(prefixVersion)
                        && storageVersions.contains(prefixVersion);

                boolean oldStorage = storageFileContent.substring(0, 4).equals(storageVersion0006);
                boolean oldStorageDataIntegrity;
                if (oldStorage) {
                    // Example: a file starting with storageVersion0006 then "1" passes; one whose
                    // fifth character is "3", or that holds only the four-character prefix, fails.
                    String version = storageFileContent.length() > 4 ? storageFileContent.substring(4, 5) : "";
                    oldStorageDataIntegrity = !StringsKt.isBlank(version) && version.length() > 0
                            && (version.equals("2") || version.equals("1") || version.equals("0"));
                } else {
                    // Accepted versions other than storageVersion0006 need no fifth-character
                    // marker.
                    oldStorageDataIntegrity = true;
                }

                if (useStorage && oldStorageDataIntegrity) {
                    if (newFile.exists()) {
                        Date date = new Date();
                        // The pattern uses the default locale and time zone and has one-second
                        // resolution.
                        DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
                        File destFile = new File(context.getNoBackupFilesDir(), name + "_renamed_" + formatter.format(date));
                        // With overwrite false, copyTo throws rather than replace an existing
                        // target, and the delete below is then skipped.
                        FilesKt.copyTo(storageFile, destFile, false, 8192);

                        // delete old storage files
                        storageFile.delete();
                    } else {
                        FilesKt.copyTo(storageFile, newFile, false, 8192);

                        // delete old storage files
                        storageFile.delete();
                    }
                }
            }
        }
    }
}
