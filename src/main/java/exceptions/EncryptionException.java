package exceptions;

/**
 * Failure of a device binding, with its return code: -4400 any failure, -4402 permission refused,
 * -4403 empty salt, -4404 salt shorter than 64 characters, -4409 key store, -4416 StrongBox
 * unavailable.
 */
public class EncryptionException extends Exception {
    private final int returnCode;

    public EncryptionException(int returnCode, Throwable cause) {
        super(cause);
        this.returnCode = returnCode;
    }

    /**
     * The form the bindings use: bit 2 of the mask leaves the cause out.
     */
    public EncryptionException(int returnCode, Throwable cause, int mask, Object marker) {
        this(returnCode, (mask & 2) != 0 ? null : cause);
    }

    public int getReturnCode() {
        return returnCode;
    }
}
