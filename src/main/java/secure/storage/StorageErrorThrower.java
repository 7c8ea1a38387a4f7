/*
 * Always throws a SecureStoreException with code -4300 whose cause message is a fixed text built
 * from a byte table followed by the given code.
 */
package secure.storage;

import app.qrscanner.error.SecureStoreException;

public final class StorageErrorThrower {
    public static void throwWithCode(int code) {
        try {
            StringBuilder builder = new StringBuilder();
            byte[] bytes = new byte[19];
            int[] encoded = {68, 106, 113, 97, 113, 102, 98, 102, 35, 85, 73, 59, 39, 99, 119, 120, 122, 94, 35};
            for (int i = 0; i < 19; i++) {
                bytes[i] = (byte) (encoded[i] + 5 ^ i);
            }
            String message = builder.append(new String(bytes)).append(code).toString();
            Throwable cause = new Throwable(message);
            // The catch below receives this exception and rethrows it unchanged, so callers see
            // the SecureStoreException itself.
            throw new SecureStoreException(-4300, cause);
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
