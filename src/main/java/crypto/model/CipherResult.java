package crypto.model;

import java.util.Objects;

/**
 * Holds the IV and ciphertext resulting from an encryption operation.
 */
public final class CipherResult {
    public final byte[] iv;
    public final byte[] data;

    /**
     * Creates a cipher result container.
     *
     * @param iv initialization vector
     * @param data encrypted data
     */
    public CipherResult(byte[] iv, byte[] data) {
        // The arrays are stored by reference, not copied. Later changes by the caller show through
        // the getters, which return these same arrays.
        this.iv = Objects.requireNonNull(iv, "iv");
        this.data = Objects.requireNonNull(data, "data");
    }

    /**
     * Returns the encrypted data.
     *
     * @return ciphertext bytes
     */
    public final byte[] getData() {
        return this.data;
    }

    /**
     * Returns the initialization vector.
     *
     * @return IV bytes
     */
    public final byte[] getIv() {
        return this.iv;
    }

}
