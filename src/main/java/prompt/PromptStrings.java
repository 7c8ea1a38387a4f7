package prompt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key of a PIN-protected registration, parsed from the text the user or the activation link
 * gave (the activation password or the PIN): the first 16 bytes of its SHA-256 digest. The
 * registration exchange encrypts the client nonce and the server's answers with it (AES-CBC).
 */
public class PromptStrings {

    private final byte[] key;

    public PromptStrings(String text) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        key = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
    }

    public byte[] encrypt(byte[] iv, byte[] data) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, iv, data);
    }

    public byte[] decrypt(byte[] iv, byte[] data) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, iv, data);
    }

    private byte[] run(int mode, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
