/*
 * Checked exception that carries a numeric error code in a public final field.
 */
package exceptions;

public class ErrorCodeException extends Exception {

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public final int errorCode;
}
