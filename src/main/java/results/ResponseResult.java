package results;

/**
 * A PIN change or a key resynchronization.
 */
public class ResponseResult extends ChallengeResult {

    public ResponseResult(int returnCode) {
        super(returnCode);
    }

    public ResponseResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
    }

    public ResponseResult(int returnCode, byte status, byte[] signature) {
        this(returnCode, status, signature, 0);
    }

    public ResponseResult(int returnCode, byte status, byte[] signature, int remainingTries) {
        super(returnCode, status, signature, remainingTries, null);
    }
}
