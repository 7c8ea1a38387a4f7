package app.callback;

/**
 * Unchecked, so it can pass through Callback.handle and Task.compute, which declare no checked
 * exceptions.
 */
public class CallbackException extends RuntimeException{
    public CallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
