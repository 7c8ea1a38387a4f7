package results;

/**
 * An activation: the new dynamic vector and, once it succeeded, the static vector it belongs to.
 */
public class FinishResult extends OperationResult {
    private final int counter;
    private byte[] data;

    public FinishResult(int returnCode) {
        this(returnCode, null);
    }

    public FinishResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.counter = 0;
    }

    public FinishResult(int returnCode, byte status, byte[] signature, int counter) {
        super(returnCode, null, status, signature);
        this.counter = counter;
    }

    // The retries left after a wrong activation code.
    public int getCounter() {
        return counter;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
