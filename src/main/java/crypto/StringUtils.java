package crypto;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;
import com.cyvevex.obneza.sdk.utils.utilities.wbc.WBCTable;

import java.security.SecureRandom;

import crypto2.AesCipher;
import parsing.ServiceResult;
import records.RecordCopy;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * The SDK's crypto facade. Every call returns a UtilitiesSDKCryptoResponse: status 0 with the
 * output, or a negative code and no output. The string helpers are inherited, so callers that
 * also name hexToBytes or bytesToHex through this class reach them.
 * <p>
 * Algorithms: 1 DES (8-byte key), 2 triple DES (16- or 24-byte key), 3 AES (16, 24 or 32 bytes).
 * Modes: 1 ECB, 2 CBC (data a whole number of blocks, no padding), 3 OFB, 4 CTR (any length);
 * a null IV is all zeros. Digests for hash, mac and deriveBytes: 1 MD5, 2 SHA-1, 3 SHA-256,
 * 4 SHA-512.
 * <p>
 * Codes: -4201 unknown algorithm, -4202 unknown mode, -4203 key null or of a wrong length, -4204
 * IV of a wrong length, -4205 data null, -4206 data empty, -4207 data not a whole number of
 * blocks, -4299 any other failure. The two-argument ciphers and encryptAESBlock are the white-box
 * AES of crypto2.AesCipher and answer with its codes.
 */
public abstract class StringUtils extends utils.StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static UtilitiesSDKCryptoResponse encrypt(byte alg, byte mode, byte[] key, byte[] iv, byte[] data) {
        return run(true, alg, mode, key, iv, data);
    }

    public static UtilitiesSDKCryptoResponse decrypt(byte alg, byte mode, byte[] key, byte[] iv, byte[] data) {
        return run(false, alg, mode, key, iv, data);
    }

    private static UtilitiesSDKCryptoResponse run(boolean forEncryption, byte alg, byte mode, byte[] key, byte[] iv, byte[] data) {
        BlockCipher engine = alg == 1 ? new DESEngine() : alg == 2 ? new DESedeEngine() : alg == 3 ? AESEngine.newInstance() : null;
        if (engine == null) {
            return new UtilitiesSDKCryptoResponse(-4201);
        }
        if (mode < 1 || mode > 4) {
            return new UtilitiesSDKCryptoResponse(-4202);
        }
        if (data == null) {
            return new UtilitiesSDKCryptoResponse(-4205);
        }
        if (data.length == 0) {
            return new UtilitiesSDKCryptoResponse(-4206);
        }
        int size = engine.getBlockSize();
        if (key == null || (alg == 1 ? key.length != 8 : alg == 2 ? key.length != 16 && key.length != 24
                : key.length != 16 && key.length != 24 && key.length != 32)) {
            return new UtilitiesSDKCryptoResponse(-4203);
        }
        if (mode != 1 && iv != null && iv.length != size) {
            return new UtilitiesSDKCryptoResponse(-4204);
        }
        if (mode <= 2 && data.length % size != 0) {
            return new UtilitiesSDKCryptoResponse(-4207);
        }
        try {
            KeyParameter keyParameter = new KeyParameter(key);
            ParametersWithIV withIv = new ParametersWithIV(keyParameter, iv != null ? iv : new byte[size]);
            byte[] out = new byte[data.length];
            if (mode <= 2) {
                BlockCipher cipher = mode == 1 ? engine : CBCBlockCipher.newInstance(engine);
                cipher.init(forEncryption, mode == 1 ? keyParameter : withIv);
                for (int offset = 0; offset < data.length; offset += size) {
                    cipher.processBlock(data, offset, out, offset);
                }
            } else {
                StreamCipher cipher = mode == 3 ? new OFBBlockCipher(engine, size * 8) : SICBlockCipher.newInstance(engine);
                cipher.init(forEncryption, withIv);
                cipher.processBytes(data, 0, data.length, out, 0);
            }
            return new UtilitiesSDKCryptoResponse(0, out);
        } catch (RuntimeException e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    private static Digest digest(byte alg) {
        switch (alg) {
            case 1:
                return new MD5Digest();
            case 2:
                return new SHA1Digest();
            case 3:
                return new SHA256Digest();
            case 4:
                return new SHA512Digest();
            default:
                return null;
        }
    }

    public static UtilitiesSDKCryptoResponse hash(byte alg, byte[] data) {
        Digest digest = digest(alg);
        if (digest == null) {
            return new UtilitiesSDKCryptoResponse(-4201);
        }
        if (data == null) {
            return new UtilitiesSDKCryptoResponse(-4205);
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.update(data, 0, data.length);
        digest.doFinal(out, 0);
        return new UtilitiesSDKCryptoResponse(0, out);
    }

    // HMAC over data with the digest of alg.
    public static UtilitiesSDKCryptoResponse mac(byte alg, byte[] data, byte[] key) {
        Digest digest = digest(alg);
        if (digest == null) {
            return new UtilitiesSDKCryptoResponse(-4201);
        }
        if (data == null) {
            return new UtilitiesSDKCryptoResponse(-4205);
        }
        if (key == null) {
            return new UtilitiesSDKCryptoResponse(-4203);
        }
        HMac hmac = new HMac(digest);
        hmac.init(new KeyParameter(key));
        hmac.update(data, 0, data.length);
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return new UtilitiesSDKCryptoResponse(0, out);
    }

    // PBKDF2 through crypto.Pbkdf2, which is HMAC-SHA-256 only: alg must be 3.
    public static UtilitiesSDKCryptoResponse deriveBytes(byte alg, byte[] password, byte[] salt, int iterations, int length) {
        if (alg != 3) {
            return new UtilitiesSDKCryptoResponse(-4201);
        }
        if (password == null) {
            return new UtilitiesSDKCryptoResponse(-4205);
        }
        try {
            return new UtilitiesSDKCryptoResponse(0, Pbkdf2.derive(password, salt, iterations, length));
        } catch (RuntimeException e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    public static UtilitiesSDKCryptoResponse randomBytes(int length) {
        try {
            byte[] out = new byte[length];
            RANDOM.nextBytes(out);
            return new UtilitiesSDKCryptoResponse(0, out);
        } catch (RuntimeException e) {
            return new UtilitiesSDKCryptoResponse(-4299);
        }
    }

    // White-box AES-CTR with the built-in table set; counter is the 16-byte initial counter block.
    public static UtilitiesSDKCryptoResponse encrypt(byte[] counter, byte[] data) {
        return AesCipher.crypt(counter, data);
    }

    // White-box AES of one 16-byte block with the given table set: the block is used as the
    // counter and XORed with 16 zero bytes, which leaves its encryption.
    public static UtilitiesSDKCryptoResponse encryptAESBlock(WBCTable table, byte[] block) {
        return AesCipher.cryptBuffer((byte) 3, (byte) 4, table.b(), table.c(), table.d(), table.i(), table.h(),
                table.l(), table.g(), table.k(), table.f(), table.j(), table.a(), table.e(), block, new byte[16]);
    }

    // A serialized secure-channel message (RecordParser).
    public static ServiceResult parseRecord(String message) {
        return RecordCopy.parse(message);
    }

    // White-box AES-CTR decryption, the same operation as encrypt (StorageMigrationManager).
    public static UtilitiesSDKCryptoResponse decrypt(byte[] counter, byte[] data) {
        return encrypt(counter, data);
    }
}
