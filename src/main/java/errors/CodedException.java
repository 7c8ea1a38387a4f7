package errors;

/**
 * Exception that carries an error code and an optional cause.
 */
public class CodedException extends Exception {
	/**
	 * Set by the constructor; getCause below returns this field rather than the cause kept by
	 * Exception.
	 */
	private int code;
	private Throwable cause;
	
	// create an exception with an error code and a cause
	public CodedException(int code, Throwable cause) {
		super();
		this.code = code;
		this.cause = cause;
	}
	
	/**
	 * Returns the cause given to the constructor, which may be null.
	 */
	@Override
	public synchronized Throwable getCause() {
		return this.cause;
	}
	
	// create an exception with an error code
	public CodedException(int code) {
		this(code, null);
	}
}
