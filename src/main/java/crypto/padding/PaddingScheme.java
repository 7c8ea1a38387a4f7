package crypto.padding;

import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Interface for padding schemes we can append rubbish to a block to make it a block.
 */
public interface PaddingScheme
{
    /**
     * Initialise the padder.
     *
     * @param rand a source of randomness, if any required.
     */
    void initRandom(SecureRandom rand);

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    int addPadding(byte[] in, int inOff);

    /**
     * return the number of pad bytes present in the block.
     */
    int removePadding(byte[] in) throws InvalidCipherTextException;
}
