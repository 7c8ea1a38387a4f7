package results;

/**
 * A call of the crypto facade through ObnezaApi, with the facade's code mapped to the API's.
 */
public class CryptoResponse extends OperationResult {
    private final byte[] output;

    public CryptoResponse(int returnCode, byte[] output) {
        super(returnCode);
        this.output = output;
    }

    public byte[] getOutput() {
        return output;
    }
}
