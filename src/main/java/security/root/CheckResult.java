package security.root;

/**
 * Result of a root check. The code is 0 when no rule matched, and the exception is set only for
 * the -4600 outcomes.
 */
public class CheckResult {
    private int code;
    private Exception exception;

    public CheckResult(int code) {
        this.code = code;
    }

    public Exception getException() {
        return this.exception;
    }

    public int getCode() {
        return this.code;
    }

    public CheckResult(Exception exception, int code) {
        this.exception = exception;
        this.code = code;
    }
}
