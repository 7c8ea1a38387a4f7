/*
 * Checked exception holding a numeric code plus its own cause field, which getCause returns
 * instead of the superclass cause.
 */
package app.scoring;

/**
 * Exception carrying a numeric error code.
 */
public class ValidationException extends Exception {
    private Throwable cause;
    private int code;

    protected ValidationException(int code) {
        this(code, null);
    }

    public int getCode() {
        return code;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    protected ValidationException(int code, Throwable cause) {
        this.code = code;
        this.cause = cause;
    }

}
