package crypto.padding;

import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * A padder that adds PKCS7/PKCS5 padding to a tail block.
 */
public class Pkcs7Padding
    implements PaddingScheme
{
    /**
     * Initialise the padder.
     *
     * @param rand a source of randomness, if any required.
     */
    @Override
    public void initRandom(
        SecureRandom rand)
    {
        // nothing to do.
    }

    /**
     * add the pad bytes to the passed in block, returning the
     * number of bytes added.
     */
    @Override
    public int addPadding(
        byte[]  in,
        int     off)
    {
        // Each pad byte holds the pad count. Example: a 16-byte block with off 11 gets five bytes
        // of 0x05.
        byte    bfill = (byte)(in.length - off);

        while (off < in.length)
        {
            in[off] = bfill;
            off++;
        }

        return bfill;
    }

    /**
     * return the number of pad bytes present in the block.
     */
    @Override
    public int removePadding(
        byte[]  in) throws InvalidCipherTextException
    {
        // The last byte gives the pad count. Example: 0x03 requires the last three bytes to equal
        // 3, and 3 is returned.
        int len = in[in.length - 1] & 0xff;
        int pad = len;
        byte code = (byte)len;

        // Zero and counts longer than the block are rejected.
        boolean fail = (len > in.length) | (len == 0);

        // Every byte is visited with non-short-circuit operators, so the work done does not depend
        // on where a mismatch lies.
        for (int i = 0; i < in.length; ++i)
        {
            fail |= ((in.length - i <= pad) & (in[i] != code));
        }

        if (fail)
        {
            throw new InvalidCipherTextException("pad block corrupted");
        }

        return len;
    }
}
