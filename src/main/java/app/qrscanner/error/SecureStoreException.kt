package app.qrscanner.error

import secure.storage.StorageErrorThrower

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

    /** The form the Java callers use: bit 2 of [mask] leaves the cause out, as a default would. */
    constructor(errorCode: Int, causeError: Throwable?, mask: Int, marker: Any?) :
        this(errorCode, if (mask and 2 != 0) null else causeError)

    /** Java callers reach this class's error thrower as SecureStoreException.Companion. */
    companion object Errors {
        @JvmField
        val Companion = StorageErrorThrower()
    }
}
