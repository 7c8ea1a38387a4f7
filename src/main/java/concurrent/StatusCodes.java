/*
 * Defines two integer status codes and an array listing both.
 */
package concurrent;

/**
 * Centralized status codes.
 */
public abstract class StatusCodes {
    public static final int FIRST = 1;
    public static final int SECOND = 2;

    private static final int[] VALID_CODES = new int[]{FIRST, SECOND};
}
