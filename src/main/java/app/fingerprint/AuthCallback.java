package app.fingerprint;

/**
 * Generic notification events from Fingerprint authenticator
 */
public interface AuthCallback
{
    /**
     * When authentication succeeds
     */
    void onAuthenticationSucceeded();

    /**
     * When Authentication is cancelled
     */
    void onAuthenticationCancelled();

    /**
     * When Authentication is encounters an error
     * @param code error code
     * @param message described reason of error
     */
    void onAuthenticationError(int code, String message);

    /**
     * Event for help code
     * @param code help code
     * @param message help message regarding code
     */
    void onAuthenticationHelp(int code, String message);

    /**
     * When authentication fails
     */
    void onAuthenticationFailed();
}
