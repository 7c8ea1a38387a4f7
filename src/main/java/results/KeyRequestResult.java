package results;

import requests.AccountRequest;

/**
 * An outgoing secure-channel request (message type 36).
 */
public class KeyRequestResult extends OperationResult {
    private final AccountRequest account;

    public KeyRequestResult(int returnCode) {
        this(returnCode, (Throwable) null);
    }

    public KeyRequestResult(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.account = null;
    }

    public KeyRequestResult(int returnCode, AccountRequest account) {
        super(returnCode);
        this.account = account;
    }

    public AccountRequest getAccount() {
        return account;
    }
}
