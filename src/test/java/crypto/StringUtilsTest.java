package crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class StringUtilsTest {

    private static byte[] hex(String s) {
        return StringUtils.hexToBytes(s);
    }

    private static String run(boolean encrypt, int alg, int mode, String key, String iv, String data) {
        byte[] ivBytes = iv == null ? null : hex(iv);
        return StringUtils.bytesToHex((encrypt ? StringUtils.encrypt((byte) alg, (byte) mode, hex(key), ivBytes, hex(data))
                : StringUtils.decrypt((byte) alg, (byte) mode, hex(key), ivBytes, hex(data))).getOutputData());
    }

    // DES from FIPS 46 worked examples, AES from NIST SP 800-38A (F.1.1, F.2.1, F.4.1, F.5.1; OFB
    // and CTR cut to 5 bytes), triple DES (two keys, zero IV) as computed by OpenSSL.
    @Test
    public void blockCiphersMatchKnownAnswers() {
        String aesKey = "2B7E151628AED2A6ABF7158809CF4F3C";
        String aesIv = "000102030405060708090A0B0C0D0E0F";
        String block = "6BC1BEE22E409F96E93D7E117393172A";
        String[][] vectors = {
            {"1", "1", "133457799BBCDFF1", null, "0123456789ABCDEF", "85E813540F0AB405"},
            {"2", "2", "0123456789ABCDEFFEDCBA9876543210", null, "0123456789ABCDEF0123456789ABCDEF",
                "1A4D672DCA6CB335E664964CB9C59AAF"},
            {"3", "1", aesKey, null, block, "3AD77BB40D7A3660A89ECAF32466EF97"},
            {"3", "2", aesKey, aesIv, block, "7649ABAC8119B246CEE98E9B12E9197D"},
            {"3", "3", aesKey, aesIv, "6BC1BEE22E", "3B3FD92EB7"},
            {"3", "4", aesKey, "F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF", "6BC1BEE22E", "874D6191B6"},
        };
        for (String[] v : vectors) {
            int alg = Integer.parseInt(v[0]);
            int mode = Integer.parseInt(v[1]);
            assertEquals(v[5], run(true, alg, mode, v[2], v[3], v[4]));
            assertEquals(v[4], run(false, alg, mode, v[2], v[3], v[5]));
        }
    }

    @Test
    public void digestsMatchPublishedVectors() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        assertEquals("900150983CD24FB0D6963F7D28E17F72", StringUtils.bytesToHex(StringUtils.hash((byte) 1, abc).getOutputData()));
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", StringUtils.bytesToHex(StringUtils.hash((byte) 2, abc).getOutputData()));
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
                StringUtils.bytesToHex(StringUtils.hash((byte) 3, abc).getOutputData()));
        assertEquals(64, StringUtils.hash((byte) 4, abc).getOutputData().length);
        assertEquals("DDAF35A193617ABA", StringUtils.bytesToHex(StringUtils.hash((byte) 4, abc).getOutputData()).substring(0, 16));
    }

    // RFC 2202 and RFC 4231, test case 2.
    @Test
    public void macsMatchPublishedVectors() {
        byte[] data = "what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII);
        byte[] key = "Jefe".getBytes(StandardCharsets.US_ASCII);
        assertEquals("EFFCDF6AE5EB2FA2D27416D5F184DF9C259A7C79", StringUtils.bytesToHex(StringUtils.mac((byte) 2, data, key).getOutputData()));
        assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                StringUtils.bytesToHex(StringUtils.mac((byte) 3, data, key).getOutputData()));
    }

    // RFC 7914 section 11, first 16 bytes; crypto.Pbkdf2 is SHA-256 only.
    @Test
    public void derivesKeysWithPbkdf2Sha256Only() {
        byte[] password = "passwd".getBytes(StandardCharsets.US_ASCII);
        byte[] salt = "salt".getBytes(StandardCharsets.US_ASCII);
        assertEquals("55AC046E56E3089FEC1691C22544B605",
                StringUtils.bytesToHex(StringUtils.deriveBytes((byte) 3, password, salt, 1, 16).getOutputData()));
        assertEquals(-4201, StringUtils.deriveBytes((byte) 2, password, salt, 1, 16).getReturnCode());
    }

    @Test
    public void reportsBadInputWithItsStatusCode() {
        byte[] key = new byte[16];
        assertEquals(-4203, StringUtils.encrypt((byte) 3, (byte) 1, new byte[15], null, new byte[16]).getReturnCode());
        assertEquals(-4203, StringUtils.encrypt((byte) 1, (byte) 1, key, null, new byte[8]).getReturnCode());
        assertEquals(-4204, StringUtils.encrypt((byte) 3, (byte) 2, key, new byte[8], new byte[16]).getReturnCode());
        // ObnezaApi.verifyCommand turns this -4207 into -4059.
        assertEquals(-4207, StringUtils.decrypt((byte) 3, (byte) 2, key, null, new byte[15]).getReturnCode());
        assertEquals(-4201, StringUtils.encrypt((byte) 4, (byte) 1, key, null, new byte[16]).getReturnCode());
        assertEquals(-4202, StringUtils.encrypt((byte) 3, (byte) 5, key, null, new byte[16]).getReturnCode());
        assertEquals(-4205, StringUtils.hash((byte) 3, null).getReturnCode());
        assertEquals(-4206, StringUtils.decrypt((byte) 3, (byte) 4, key, null, new byte[0]).getReturnCode());
        assertNull(StringUtils.decrypt((byte) 3, (byte) 4, key, null, null).getOutputData());
    }
}
