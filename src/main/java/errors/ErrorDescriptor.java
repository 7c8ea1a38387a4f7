package errors;

/**
 * An error's id (null when it has none) and its text, as ManagerException carries them.
 */
public class ErrorDescriptor {
    private final String code;
    private final String message;

    public ErrorDescriptor(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
