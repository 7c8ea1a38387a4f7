package results;

/**
 * What every engine call returns: a return code (0 or a negative code), the cause of an
 * unexpected failure, and on most calls the token status and the new dynamic vector (the
 * signature the app stores).
 */
public class OperationResult {
    private final int returnCode;
    private final Throwable cause;
    private final byte status;
    private final byte[] signature;

    public OperationResult(int returnCode) {
        this(returnCode, null);
    }

    public OperationResult(int returnCode, Throwable cause) {
        this(returnCode, cause, (byte) 0, null);
    }

    protected OperationResult(int returnCode, Throwable cause, byte status, byte[] signature) {
        this.returnCode = returnCode;
        this.cause = cause;
        this.status = status;
        this.signature = signature;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public Throwable getCause() {
        return cause;
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getSignature() {
        return signature;
    }
}
