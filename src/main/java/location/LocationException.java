package location;

/**
 * Exception of the location functions. It carries an error code and a cause.
 */
public class LocationException extends Exception {
	/**
	 * Error code to mark the error type.
	 */
	private int errorCode;
	
	/**
	 * Create an exception with an error code. A new plain throwable is used as cause.
	 * 
	 * @param errorCode
	 *            The error that is represented by the exception object.
	 */
	protected LocationException(int errorCode) {
		// Every exception gets a non-null cause, so getCause never returns null for this
		// constructor.
		this(errorCode, new Throwable());
	}

	/**
	 * Provide the throwable that is attached to this object.
	 * 
	 * @return Throwable The previous object that is responsible for the raise
	 *         of this object.
	 * @see Throwable#getCause()
	 */
	@Override
	public Throwable getCause() {
		return super.getCause();
	}

	/**
	 * Provide an error message for the exception.
	 * 
	 * @return String The message, which contains the error code.
	 */
	@Override
	public String getMessage() {
		// Only the code is reported; the cause's message is not included.
		return "ErrorCode=" + errorCode;
	}

	/**
	 * Create an exception with an error code and a cause. An exception that is raised by this
	 * method is one that has been caught otherwise, and is thrown as location exception to represent 
	 * this problem to the public. 
	 * 
	 * @param errorCode
	 *            The error that is represented by the exception object.
	 * @param cause
	 *            The exception that led to a detection of the error that is
	 *            represented by this object.
	 */
	protected LocationException(int errorCode, Throwable cause) {
		// The cause is stored in Throwable, so getCause returns it.
		super(cause);
		// Codes used by LocationFinder are negative, from -4700 to -4718.
		this.errorCode = errorCode;
	}
}
