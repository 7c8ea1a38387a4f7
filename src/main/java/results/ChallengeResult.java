package results;

/**
 * A PIN check: the retries left after a wrong PIN and the response derived from a right one.
 */
public class ChallengeResult extends OperationResult {
    private final int remainingTries;
    private final byte[] value;

    public ChallengeResult(int returnCode) {
        this(returnCode, null);
    }

    public ChallengeResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.remainingTries = 0;
        this.value = null;
    }

    public ChallengeResult(int returnCode, byte status, byte[] signature, int remainingTries, byte[] value) {
        super(returnCode, null, status, signature);
        this.remainingTries = remainingTries;
        this.value = value;
    }

    public int getRemainingTries() {
        return remainingTries;
    }

    public byte[] getValue() {
        return value;
    }
}
