package util;

/**
 * Null-check helpers.
 */
public abstract class NullChecks {
    /**
     * Ensures the given value is non-null.
     *
     * @param value object to check
     * @param message error message for null input
     * @return the non-null value
     * @throws NullPointerException when {@code value} is null
     */
    public static Object requireNonNull(Object value, Object message) {
        if (null == value) {
            // The message is turned into a String only on failure. A null message gives the text
            // "null".
            throw new NullPointerException(String.valueOf(message));
        }

        return value;
    }
}
