package secure.storage;

import android.content.Context;

import app.qrscanner.error.SecureStoreException;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Objects;

/**
 * Helpers for reading and locating storage files in the no-backup directory.
 */
public abstract class FileStorage {
    public static final String PREFIX;

    /**
     * Reads a storage file as UTF-8 text.
     *
     * @param storageFile file to read
     * @return file content
     * @throws SecureStoreException when the file cannot be read
     */
    public static final String readFileText(File storageFile) throws SecureStoreException {
        // A null file fails here rather than being wrapped as -4305.
        Objects.requireNonNull(storageFile, "storageFile");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // closeFinally closes the stream. If reading already failed, a close failure is added
            // as suppressed to that first failure.
            FileInputStream fis = new FileInputStream(storageFile);
            Throwable failure = null;

            try {
                byte[] buffer = new byte[1024];

                while (true) {
                    int bytesRead = fis.read(buffer);

                    if (bytesRead == -1) {
                        byte[] byteArray = bos.toByteArray();
                        Intrinsics.checkNotNullExpressionValue(byteArray, "bos.toByteArray()");
                        // The whole content is decoded at once, so a multi-byte UTF-8 character
                        // split across 1024-byte reads stays intact.
                        return new String(byteArray, Charsets.UTF_8);
                    }

                    bos.write(buffer, 0, bytesRead);
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(fis, failure);
            }
        } catch (Exception e) {
            // Any open, read or close failure is reported as -4305 with the original as cause.
            throw new SecureStoreException(-4305, e);
        }
    }

    /**
     * Prepends the storage prefix to a file name.
     *
     * @param filename logical store name
     * @return prefixed file name
     */
    public static final String withPrefix(String filename) {
        return PREFIX + filename;
    }

    static {
        // The prefix is built once at class load from the byte values below, using the platform
        // default charset.
        byte[] bytes = new byte[4];
        int[] values = new int[]{
                0x56, 0x44, 0x53, 0x5F
        };

        for( int i = 0; i < 4; i++) {
            bytes[i] = (byte) values[i];
        }

        PREFIX = new String(bytes);
    }

    /**
     * Returns true when a storage file with the given name exists and is long enough to hold a header.
     *
     * @param filename logical store name
     * @param context Android context
     * @return true if such a file exists
     */
    public static final boolean containsFile(String filename, Context context) {
        Objects.requireNonNull(context, "context");
        // listFiles returns null when the directory cannot be listed; that counts as not found.
        File[] array = context.getNoBackupFilesDir().listFiles();
        if (array != null && array.length != 0) {
            for (File it : array) {
                String storeName = withPrefix(filename);
                // A file shorter than a version tag is ignored, so an empty or truncated file is
                // treated as absent.
                if (it.exists() && Intrinsics.areEqual(it.getName(), storeName) && it.length() >= (long) StorageConstants.storageVersion0003.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when a file name exists in the storage directory.
     *
     * @param filename logical store name
     * @param context Android context
     * @return true if a matching file name is present
     */
    public static final boolean containsFileName(String filename, Context context) {
        Objects.requireNonNull(context, "context");
        String[] array = context.getNoBackupFilesDir().list();
        if (array != null && array.length != 0) {
            for (String it : array) {
                // Only an exact match of the prefixed name counts.
                if (Intrinsics.areEqual(it, withPrefix(filename))) {
                    return true;
                }
            }
        }
        return false;
    }
}
