package app.fingerprint;

/**
 * Generic Exception class for Fingerpint related problems
 */
public class FingerprintException extends Exception
{
    private final int errorCode;

    /**
     * @param code error code
     */
    public FingerprintException(int code)
    {
        this(code, null);
    }

    /**
     * @param code error code
     * @param t throwable exception
     */
    public FingerprintException(int code, Throwable t)
    {
        // A null cause is passed on by the single-argument constructor.
        super(t);
        // The code is kept apart from the cause, so a wrapped exception still carries its own
        // code.
        errorCode = code;
    }

    /**
     * @return error code
     */
    public int getErrorCode()
    {
        return errorCode;
    }
}
