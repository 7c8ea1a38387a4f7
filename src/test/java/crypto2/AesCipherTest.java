package crypto2;

import static org.junit.Assert.assertEquals;

import com.cyvevex.obneza.sdk.utils.utilities.wbc.Serializer;
import crypto.StringUtils;
import org.junit.Test;

public class AesCipherTest {

    // No white-box tables ship with the build, so valid input ends at the table check.
    @Test
    public void reportsItsOwnCodesWithoutTables() {
        assertEquals(-4231, AesCipher.crypt(new byte[16], new byte[32]).b());
        assertEquals(-4207, AesCipher.crypt(new byte[15], new byte[32]).b());
        assertEquals(-4232, AesCipher.crypt(null, new byte[32]).b());
        assertEquals(-4205, AesCipher.crypt(null, null).b());
        assertEquals(-4206, AesCipher.crypt(new byte[16], new byte[0]).b());
        assertEquals(-4231, StringUtils.encryptAESBlock(
                new Serializer().deserializeResource("/encrypt_platform_key_tables.dat"), new byte[16]).b());
    }
}
