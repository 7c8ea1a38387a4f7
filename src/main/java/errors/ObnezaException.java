package errors;

/**
 * Error of the push notification SDK, with its code (-5450 to -5467) and an optional cause.
 */
public class ObnezaException extends Exception {
	private final int errorCode;

	public ObnezaException(int errorCode) {
		this(errorCode, null);
	}

	public ObnezaException(int errorCode, Throwable cause) {
		super(cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
