package results;

/**
 * A decrypted secure-channel message body.
 */
public class ServerResponse extends OperationResult {
    private final String value;

    public ServerResponse(int returnCode) {
        this(returnCode, (Throwable) null);
    }

    public ServerResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.value = null;
    }

    public ServerResponse(int returnCode, String value) {
        super(returnCode);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
