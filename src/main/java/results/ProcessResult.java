package results;

/**
 * Step 1 of a multi-device activation: the static and dynamic vectors to keep and the device code.
 */
public class ProcessResult extends OperationResult {
    private final byte[] data;
    private final String otp;

    public ProcessResult(int returnCode) {
        this(returnCode, null);
    }

    public ProcessResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.data = null;
        this.otp = null;
    }

    public ProcessResult(int returnCode, byte stage, byte[] data, byte[] signature, String otp) {
        super(returnCode, null, stage, signature);
        this.data = data;
        this.otp = otp;
    }

    public byte[] getData() {
        return data;
    }

    public String getOtp() {
        return otp;
    }
}
