package crypto.padding;

import crypto.BlockCipherEngine;
import crypto.BufferedCipherBase;
import crypto.CipherParams;
import crypto.DataLengthError;
import crypto.OutputLengthError;
import crypto.PaddingError;

/**
 * A wrapper class that allows block ciphers to be used to process data in
 * a piecemeal fashion with padding. The PaddedBlockCipher
 * outputs a block only when the buffer is full and more data is being added,
 * or on a doFinal.
 */
public class PaddedBlockCipher
    extends BufferedCipherBase
{
    PaddingScheme   padding;

    /**
     * Create a buffered block cipher with the desired padding.
     *
     * @param cipher the underlying block cipher this buffering object wraps.
     * @param padding the padding type.
     */
    public PaddedBlockCipher(
        BlockCipherEngine     cipher,
        PaddingScheme   padding)
    {
        this.cipher = cipher;
        this.padding = padding;
        // The buffer holds exactly one block. A full block stays buffered until more input arrives
        // or doFinal is called.
        buffer = new byte[cipher.getBlockSize()];
        bufOff = 0;
    }

    /**
     * Create a buffered block cipher PKCS7 padding.
     *
     * @param cipher the underlying block cipher this buffering object wraps.
     */
    public PaddedBlockCipher(
        BlockCipherEngine     cipher)
    {
        this(cipher, new Pkcs7Padding());
    }

    /**
     * return the minimum size of the output buffer required for an update
     * plus a doFinal with an input of len bytes.
     *
     * @param len the length of the input.
     * @return the space required to accommodate a call to update and doFinal
     * with len bytes of input.
     */
    @Override
    public int getOutputSize(
        int     len)
    {
        // Example: block 16, bufOff 5, len 11 gives total 16. Encryption needs 32, because a whole
        // pad block follows, and decryption needs 16. A total of 20 rounds up to 32.
        int total       = len + bufOff;
        int leftOver    = total % buffer.length;

        if (leftOver == 0)
        {
            return total + (forEncryption ? buffer.length : 0);
        }

        return total - leftOver + buffer.length;
    }

    /**
     * return the size of the output buffer required for an update of 'len'
     * bytes.
     *
     * @param len the length of the input.
     * @return the space required to accommodate a call to update
     * with len bytes of input.
     */
    @Override
    public int getUpdateOutputSize(
        int     len)
    {
        int total       = len + bufOff;
        int leftOver    = total % buffer.length;

        if (leftOver == 0)
        {
            // When input ends on a block boundary, the last block is held back for doFinal.
            // Example: 16 bytes with an empty buffer yields 0.
            return Math.max(0, total - buffer.length);
        }

        return total - leftOver;
    }

    /**
     * initialise the cipher.
     *
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param parameters the key and other data required by the cipher.
     */
    @Override
    public void init(
        boolean             forEncryption,
        CipherParams parameters)
    {
        this.forEncryption = forEncryption;

        // Buffered data from an earlier use is discarded before the cipher is re-keyed.
        reset();

        // PKCS7 ignores the random source, so null is passed.
        padding.initRandom(null);
        cipher.init(forEncryption, parameters);
    }

    /**
     * process an array of bytes, producing output blocks if necessary.
     *
     * @param input the input byte array.
     * @param inOff the offset at which the input data starts.
     * @param len the number of bytes to be processed.
     * @param output the space for any output that might be produced.
     * @param outOff the offset from which the output will be copied.
     * @return the number of output bytes copied to output.
     * @exception OutputLengthError if there isn't enough space in output.
     */
    @Override
    public int processBytes(
        byte[]  input,
        int     inOff,
        int     len,
        byte[]  output,
        int     outOff)
    {
        if (len < 0)
        {
            throw new IllegalArgumentException("Can't have a negative input length!");
        }

        int blockSize   = getBlockSize();
        int length      = getUpdateOutputSize(len);

        if (length > 0)
        {
            // The space check applies only when this update will emit output.
            if (outOff + length > output.length)
            {
                throw new OutputLengthError("output buffer too short");
            }
        }

        int resultLen = 0;
        int gapLen = buffer.length - bufOff;

        // The buffer is flushed only when the input strictly exceeds the gap, so input that
        // exactly fills the buffer stays buffered.
        if (len > gapLen)
        {
            System.arraycopy(input, inOff, buffer, bufOff, gapLen);
            resultLen += cipher.processBlock(buffer, 0, output, outOff);
            bufOff = 0;
            len -= gapLen;
            inOff += gapLen;

            // The strict comparison keeps the final full block in the buffer for doFinal.
            while (len > buffer.length)
            {
                resultLen += cipher.processBlock(input, inOff, output, outOff + resultLen);
                len -= blockSize;
                inOff += blockSize;
            }
        }

        System.arraycopy(input, inOff, buffer, bufOff, len);
        bufOff += len;

        return resultLen;
    }

    /**
     * Process the last block in the buffer. If the buffer is currently
     * full and padding needs to be added a call to doFinal will produce
     * 2 * getBlockSize() bytes.
     *
     * @param output the array the block currently being held is copied into.
     * @param outOff the offset at which the copying starts.
     * @return the number of output bytes copied to output.
     * @exception OutputLengthError if there is insufficient space in output for
     * the output.
     * @exception DataLengthError if the input is not block size aligned in decryption.
     * @exception PaddingError if padding is expected and not found.
     */
    @Override
    public int doFinal(
        byte[]    output,
        int outOff) throws PaddingError
    {
        int blockSize = cipher.getBlockSize();

        int resultLen = 0;

        if (forEncryption)
        {
            // A full buffer when encrypting is emitted first, followed by a whole pad block, so
            // two blocks of space are needed.
            if (bufOff == blockSize)
            {
                if (outOff + 2 * blockSize > output.length)
                {
                    reset();

                    throw new OutputLengthError("output buffer too short");
                }

                resultLen = cipher.processBlock(buffer, 0, output, outOff);
                bufOff = 0;
            }

            padding.addPadding(buffer, bufOff);
            resultLen += cipher.processBlock(buffer, 0, output, outOff + resultLen);

            reset();
        }
        else
        {
            // Decryption needs exactly one full buffered block. It is decrypted in place so the
            // padding can be stripped before copying.
            if (bufOff == blockSize)
            {
                resultLen = cipher.processBlock(buffer, 0, buffer, 0);
                bufOff = 0;
            }
            else
            {
                reset();

                throw new DataLengthError("last block incomplete in decryption");
            }

            try
            {
                // The pad count is subtracted from the block length. The finally clause resets
                // state even when PaddingError is thrown.
                resultLen -= padding.removePadding(buffer);
                System.arraycopy(buffer, 0, output, outOff, resultLen);
            }
            finally
            {
                reset();
            }
        }

        return resultLen;
    }
}
