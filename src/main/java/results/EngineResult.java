package results;

/**
 * A time OTP or a challenge/response code.
 */
public class EngineResult extends AuthResponse {

    public EngineResult(int returnCode) {
        super(returnCode);
    }

    public EngineResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public EngineResult(int returnCode, String serialNumber, byte[] signature, int remainingTries, String otp) {
        super(returnCode, serialNumber, signature, remainingTries, otp, null);
    }
}
