/*
 * Checked exception that carries an integer failure code alongside its message.
 */
package R;

public final class IpcException extends Exception {
    private final int code;

    public IpcException(int code, String message) {
        super(message);
        this.code = code;
    }

}
