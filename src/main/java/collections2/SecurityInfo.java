package collections2;

import java.util.Arrays;

/**
 * Array helpers for IntObjectMap: the search over its sorted keys and the sizes it allocates.
 */
final class SecurityInfo {
    static final int[] EMPTY_INTS = new int[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Index of value among the first size keys, or the bitwise complement of where it would go.
     */
    static int binarySearch(int[] array, int size, int value) {
        return Arrays.binarySearch(array, 0, size, value);
    }

    /**
     * Rounds need up so that the int array fills a 2^n - 12 byte allocation (4 bytes an int).
     */
    static int idealIntArraySize(int need) {
        int bytes = need * 4;
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return ((1 << i) - 12) / 4;
            }
        }
        return need;
    }
}
