package results;

/**
 * An OTP or a signature, split in its two parts.
 */
public class AuthResponse extends OperationResult {
    private final String serialNumber;
    private final int remainingTries;
    private final String otp;
    private final String secondPart;

    public AuthResponse(int returnCode) {
        this(returnCode, null);
    }

    public AuthResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.serialNumber = null;
        this.remainingTries = 0;
        this.otp = null;
        this.secondPart = null;
    }

    public AuthResponse(int returnCode, String serialNumber, byte[] signature, int remainingTries, String otp, String secondPart) {
        super(returnCode, null, (byte) 0, signature);
        this.serialNumber = serialNumber;
        this.remainingTries = remainingTries;
        this.otp = otp;
        this.secondPart = secondPart;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getRemainingTries() {
        return remainingTries;
    }

    public String getOtp() {
        return otp;
    }

    public String getSecondPart() {
        return secondPart;
    }
}
