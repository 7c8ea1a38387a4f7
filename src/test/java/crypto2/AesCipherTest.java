package crypto2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import crypto.StringUtils;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class AesCipherTest {

    // The shipped table set computes AES-128 under the key the README names.
    @Test
    public void builtInSetIsAesCounterModeUnderTheTableKey() throws Exception {
        byte[] counter = new byte[16];
        counter[15] = (byte) 0xFE;
        byte[] data = "forty bytes of data over three blocks!!!".getBytes("US-ASCII");
        Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("obneza table key".getBytes("US-ASCII"), "AES"),
                new IvParameterSpec(counter));
        assertArrayEquals(aes.doFinal(data), StringUtils.encrypt(counter, data).getOutputData());
    }

    @Test
    public void reportsItsOwnCodesForBadInput() {
        assertEquals(-4207, AesCipher.crypt(new byte[15], new byte[32]).getReturnCode());
        assertEquals(-4232, AesCipher.crypt(null, new byte[32]).getReturnCode());
        assertEquals(-4205, AesCipher.crypt(null, null).getReturnCode());
        assertEquals(-4206, AesCipher.crypt(new byte[16], new byte[0]).getReturnCode());
    }
}
