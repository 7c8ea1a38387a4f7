package results;

import requests.AccountRequest;

/**
 * A parsed secure-channel message.
 */
public class InitResponse extends OperationResult {
    private final AccountRequest accountRequest;

    public InitResponse(int returnCode) {
        this(returnCode, (Throwable) null);
    }

    public InitResponse(int returnCode, Throwable cause) {
        super(returnCode, cause);
        this.accountRequest = null;
    }

    public InitResponse(int returnCode, AccountRequest accountRequest) {
        super(returnCode);
        this.accountRequest = accountRequest;
    }

    public AccountRequest getAccountRequest() {
        return accountRequest;
    }
}
