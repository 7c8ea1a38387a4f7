package app.support2;

import com.google.android.gms.common.internal.Preconditions;

/**
 * <p>
 * An exception class whose message-taking constructor requires a non-empty
 * detail message.
 * </p>
 */
public abstract class DetailedException extends Exception
{
    /**
     * Used by subclasses.
     */
    protected DetailedException()
    {
        // Leaves the message null, bypassing the non-empty check.
        super();
    }

    /**
     * Construct an exception.
     * 
     * @param message
     *            <p>
     *            A free text description of the error. It must not be empty.
     *            </p>
     */
    public DetailedException(String message)
    {
        // An empty message fails the precondition check before the exception is built.
        super(Preconditions.checkNotEmpty(message, "Detail message must not be empty"));
    }
}
