package app.qrscanner.error

/**
 * Exception thrown by the Secure Store operations.
 *
 * The [errorCode] holds the status code describing the failure.
 */
class SecureStoreException(
    val errorCode: Int,
    private val causeError: Throwable? = null
) : Exception() {
    /**
     * Exposes causeError as the standard cause, so stack traces include the underlying failure.
     */
    override val cause get() = causeError
}
