package crypto2;

/**
 * Fresh state arrays for one block of AesCipher: the 4x4 state, the per-round state with 4 slots
 * per cell and the expanded state with 16 slots per cell.
 */
abstract class StateTables {

    static byte[][] createState() {
        return new byte[4][4];
    }

    static byte[][][] createRoundState() {
        return new byte[4][4][4];
    }

    static byte[][][] createExpandedState() {
        return new byte[4][4][16];
    }
}
