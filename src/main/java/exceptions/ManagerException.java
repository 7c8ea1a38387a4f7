/*
 * Checked exception that pairs a message with an optional string error code and an optional cause,
 * and every constructor delegates to the three-argument form. The cause is kept in its own field
 * and returned by the overriding getCause; it is not passed to the superclass.
 */
package exceptions;

import errors.ErrorDescriptor;

public class ManagerException extends Exception {

    /**
     * Leaves the error code null, unlike the two-string constructor, whose first argument is the
     * code.
     */
    public ManagerException(String message, Throwable throwable) {
        this(null, message, throwable);
    }

    public ManagerException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public ManagerException(String message) {
        this(null, message, null);
    }

    public ManagerException(ErrorDescriptor errorDescriptor, Throwable cause) {
        this(errorDescriptor.getCode(), errorDescriptor.getMessage(), cause);
    }

    public ManagerException(ErrorDescriptor errorDescriptor) {
        this(errorDescriptor.getCode(), errorDescriptor.getMessage(), null);
    }

    public ManagerException(String errorCode, String message, Throwable cause) {
        super(message);
        this.cause = cause;
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public Throwable getCause() {
        return this.cause;
    }

    private Throwable cause;
    private String errorCode;
}
