package transform;

import java.io.Serializable;

/**
 * An affine map on 128-bit blocks, out = matrix * in + constant over GF(2): the input or output
 * encoding of a white-box AES table set. Row i of the matrix (16 bytes) gives output bit i, bits
 * counted from the most significant bit of byte 0.
 */
public class AffineTransform implements Serializable {
    private static final long serialVersionUID = 1L;

    // Filled when a table set is deserialized (wbc.Serializer).
    private byte[][] matrix;
    private byte[] constant;

    public byte[] apply(byte[] block) {
        byte[] out = constant.clone();
        for (int row = 0; row < 128; row++) {
            int parity = 0;
            for (int i = 0; i < 16; i++) {
                parity ^= Integer.bitCount((matrix[row][i] & block[i]) & 0xFF);
            }
            out[row / 8] ^= (byte) ((parity & 1) << (7 - row % 8));
        }
        return out;
    }
}
