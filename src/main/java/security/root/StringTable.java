package security.root;

/**
 * Holds routines that rebuild strings from integer tables at run time. Each method returns a new
 * String on every call, and callers pass the results straight on as XPath expressions or file
 * paths. Every code list must stay the same length as its byte array, or the String will carry
 * trailing zero bytes or the loop will overrun the array.
 */
public abstract class StringTable {
    /**
     * Subtracts a fixed 59 from every code. Each result must fit in a byte, or the cast wraps it.
     */
    static String decodeOffset59() {
        byte[] bytes = new byte[4];
        int[] codes = new int[]{105, 156, 171, 166};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)(codes[i] - 59);
        }

        return new String(bytes);
    }

    /**
     * Subtracts the index from each code and then XORs the index back in. Subtraction binds
     * tighter than XOR in Java, so the expression reads as (code - i) ^ i.
     */
    static String decodeXorIndex() {
        byte[] bytes = new byte[8];
        int[] codes = new int[]{47, 99, 113, 106, 108, 113, 110, 105};

        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            bytes[i] = (byte)(code - i ^ i);
        }

        return new String(bytes);
    }

    /**
     * Subtracts each position's index from its code, so reordering entries changes the output.
     */
    static String decodeOffsetIndex() {
        byte[] bytes = new byte[39];
        int[] codes = new int[]{47, 83, 113, 114, 120, 73, 107, 123, 109, 108, 126, 116, 123, 123, 61, 80, 126, 117, 132, 130, 125, 121, 69, 122, 135, 134, 135, 124, 138, 129, 145, 78, 131, 144, 143, 144, 133, 147, 138};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)(codes[i] - i);
        }

        return new String(bytes);
    }

    /**
     * Adds 104 to each code and relies on the byte cast to wrap sums above 255 back into range.
     */
    static String decodeOffset104() {
        byte[] bytes = new byte[48];
        int[] codes = new int[]{199, 234, 7, 7, 12, 220, 253, 12, 253, 251, 12, 1, 7, 6, 199, 217, 6, 252, 10, 7, 1, 252, 199, 252, 1, 10, 253, 251, 12, 7, 10, 1, 253, 11, 199, 10, 253, 249, 252, 249, 250, 4, 253, 199, 8, 249, 12, 0};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)(codes[i] + 104);
        }

        return new String(bytes);
    }

    /**
     * Copies each code unchanged; values must already lie in 0..255.
     */
    static String decodeCastBytes() {
        byte[] bytes = new byte[48];
        int[] codes = new int[]{47, 82, 111, 111, 116, 68, 101, 116, 101, 99, 116, 105, 111, 110, 47, 65, 110, 100, 114, 111, 105, 100, 47, 100, 105, 114, 101, 99, 116, 111, 114, 105, 101, 115, 47, 119, 114, 105, 116, 97, 98, 108, 101, 47, 112, 97, 116, 104};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)codes[i];
        }

        return new String(bytes);
    }

    /**
     * XORs each code with its own index, so the same character encodes differently at every
     * position.
     */
    static String decodeXorIndexed() {
        byte[] bytes = new byte[33];
        int[] codes = new int[]{47, 83, 109, 108, 112, 65, 99, 115, 109, 106, 126, 98, 99, 99, 33, 78, 126, 117, 96, 124, 125, 113, 57, 113, 113, 117, 127, 104, 51, 109, 127, 107, 72};

        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            bytes[i] = (byte)(code ^ i);
        }

        return new String(bytes);
    }

    /**
     * Three rotations of the low eight bits, with the index subtracted between the first and
     * second. The masks with 255 keep each intermediate value to one byte, so bits shifted above
     * bit 7 are dropped before the next step.
     */
    static String decodeRotate() {
        byte[] bytes = new byte[40];
        int[] codes = new int[]{47, 90, 127, 135, 148, 108, 149, 172, 165, 171, 196, 193, 207, 214, 159, 185, 238, 236, 3, 0, 10, 13, 223, 26, 49, 57, 61, 66, 68, 74, 101, 98, 104, 119, 132, 64, 143, 138, 158, 158};

        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            int value = (code & 255) >> 2 | code << 6;
            // Subtracting i can go negative. The mask on the next rotation keeps only the low
            // eight bits, so the result still wraps modulo 256.
            value = (((value & 255) >> 1 | (value & 255) << 7) & 255) - i;
            value = (value & 255) >> 5 | value << 3;
            value &= 255;
            bytes[i] = (byte)value;
        }

        return new String(bytes);
    }

    static String decodeCastBytes39() {
        byte[] bytes = new byte[39];
        int[] codes = new int[]{47, 82, 111, 111, 116, 68, 101, 116, 101, 99, 116, 105, 111, 110, 47, 65, 110, 100, 114, 111, 105, 100, 47, 112, 101, 114, 109, 105, 115, 115, 105, 111, 110, 115, 47, 110, 97, 109, 101};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)codes[i];
        }

        return new String(bytes);
    }

    static String decodeCastBytes37() {
        byte[] bytes = new byte[37];
        int[] codes = new int[]{47, 82, 111, 111, 116, 68, 101, 116, 101, 99, 116, 105, 111, 110, 47, 65, 110, 100, 114, 111, 105, 100, 47, 112, 114, 111, 99, 101, 115, 115, 101, 115, 47, 110, 97, 109, 101};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)codes[i];
        }

        return new String(bytes);
    }

    /**
     * Adds the index to each code, which is the reverse of decodeOffsetIndex.
     */
    static String decodeOffsetPlus() {
        byte[] bytes = new byte[3];
        int[] codes = new int[]{103, 100, 114};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)(codes[i] + i);
        }

        return new String(bytes);
    }

    /**
     * XOR is applied with both the index and 169. The order of the two XORs does not change the
     * result.
     */
    static String decodeXorConst() {
        byte[] bytes = new byte[5];
        int[] codes = new int[]{134, 216, 217, 197, 206};

        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            bytes[i] = (byte)(code ^ i ^ 169);
        }

        return new String(bytes);
    }

    static String decodeCastBytes6() {
        byte[] bytes = new byte[6];
        int[] codes = new int[]{47, 112, 114, 111, 99, 47};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)codes[i];
        }

        return new String(bytes);
    }

    /**
     * Subtracts a fixed 17 from every code.
     */
    static String decodeOffset17() {
        byte[] bytes = new byte[38];
        int[] codes = new int[]{64, 99, 128, 128, 133, 85, 118, 133, 118, 116, 133, 122, 128, 127, 64, 82, 127, 117, 131, 128, 122, 117, 64, 129, 131, 128, 129, 118, 131, 133, 122, 118, 132, 64, 127, 114, 126, 118};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)(codes[i] - 17);
        }

        return new String(bytes);
    }

    /**
     * Same transform as decodeOffsetIndex over a shorter table. The first fifteen codes of the two
     * tables are identical.
     */
    static String decodeOffsetIndexShort() {
        byte[] bytes = new byte[23];
        int[] codes = new int[]{47, 83, 113, 114, 120, 73, 107, 123, 109, 108, 126, 116, 123, 123, 61, 79, 134, 118, 132, 134, 125, 132, 132};

        for(int i = 0; i < codes.length; ++i) {
            bytes[i] = (byte)(codes[i] - i);
        }

        return new String(bytes);
    }

    /**
     * Subtracts the index first and then XORs with 219, because subtraction binds tighter than
     * XOR.
     */
    static String decodeXorIndexConst() {
        byte[] bytes = new byte[27];
        int[] codes = new int[]{186, 182, 193, 172, 184, 183, 197, 252, 188, 177, 255, 147, 174, 181, 189, 205, 198, 156, 187, 199, 191, 211, 191, 198, 202, 215, 194};

        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            bytes[i] = (byte)(code - i ^ 219);
        }

        return new String(bytes);
    }

    /**
     * Adds 25 and then XORs with 122. Sums above 255 carry into bits that the byte cast drops.
     */
    static String decodeAddXor() {
        byte[] bytes = new byte[56];
        int[] codes = new int[]{60, 15, 252, 252, 245, 37, 6, 245, 6, 0, 245, 250, 252, 251, 60, 34, 251, 5, 239, 252, 250, 5, 60, 240, 234, 240, 245, 6, 254, 17, 239, 252, 241, 6, 239, 245, 250, 6, 240, 32, 252, 251, 245, 6, 251, 245, 240, 60, 241, 239, 252, 241, 6, 239, 245, 234};

        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            bytes[i] = (byte)(code + 25 ^ 122);
        }

        return new String(bytes);
    }

    /**
     * Rotates the low byte right by one bit and then XORs with 160. The mask after the rotation
     * has to come before the XOR, or the higher bits would survive into the cast.
     */
    static String decodeRotateXor() {
        byte[] bytes = new byte[48];
        int[] codes = new int[]{31, 229, 159, 159, 169, 201, 139, 169, 139, 135, 169, 147, 159, 157, 31, 195, 157, 137, 165, 159, 147, 137, 31, 167, 179, 167, 169, 139, 155, 225, 165, 159, 161, 139, 165, 169, 147, 139, 167, 31, 161, 165, 159, 161, 139, 165, 169, 179};

        for(int i = 0; i < codes.length; ++i) {
            int code = codes[i];
            code = (code & 255) >> 1 | code << 7;
            code &= 255;
            code ^= 160;
            bytes[i] = (byte)code;
        }

        return new String(bytes);
    }
}
