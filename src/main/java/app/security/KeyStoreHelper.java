/*
 * Finds or creates HMAC keys in the Android keystore and derives their aliases. createSignature
 * hashes a salt, Base64-encodes the digest and prepends a prefix. getOrCreateKey loads
 * AndroidKeyStore and returns the SecretKey stored under the alias, or asks SecretKeyGenerator to
 * make one. Errors surface as EncryptionException: -4409 for keystore or generation failures,
 * -4416 when StrongBox is unavailable, and -4400 for a failed hash.
 */
package app.security;

import android.content.Context;
import android.os.Build;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

import crypto.StringUtils;
import exceptions.EncryptionException;
import kotlin.jvm.internal.Intrinsics;

public final class KeyStoreHelper {
    public static final KeyStoreHelper instance = new KeyStoreHelper();

    private KeyStoreHelper() {
    }

    // Bit 8 of the mask defaults authKeyRequired to false, bit 16 defaults strongBox to true.
    public static SecretKey getOrCreateKeyWithDefaults(KeyStoreHelper instance, Context context, String keyAlias, boolean invalidatedByBiometric, boolean authKeyRequired, boolean strongBox, int mask, Object marker) throws EncryptionException {
        // With mask 8, a true authKeyRequired still arrives as false. Mask 24 additionally forces
        // strongBox to true. The call goes to the passed instance, not the static singleton.
        if ((mask & 8) != 0) {
            authKeyRequired = false;
        }
        if ((mask & 16) != 0) {
            strongBox = true;
        }
        return instance.getOrCreateKey(context, keyAlias, invalidatedByBiometric, authKeyRequired, strongBox);
    }

    public final String createSignature(String salt, String prefix) throws EncryptionException {
        Intrinsics.checkNotNullParameter(salt, "salt");
        Intrinsics.checkNotNullParameter(prefix, "prefix");
        Charset charset = Charset.forName("UTF-8");
        Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
        byte[] bytes = salt.getBytes(charset);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        UtilitiesSDKCryptoResponse response = StringUtils.hash((byte) 3, bytes);
        if (response.getReturnCode() != 0) {
            throw new EncryptionException(-4400, null, 2, null);
        }
        // Flag 0 is Base64.DEFAULT, whose output contains line breaks, including a trailing
        // newline, and these become part of the alias. Changing the flag or the hash changes every
        // alias, so keys already stored would no longer be found.
        byte[] encoded = Base64.encode(response.getOutputData(), 0);
        Intrinsics.checkNotNullExpressionValue(encoded, "encode(hash.outputData, Base64.DEFAULT)");
        return prefix + new String(encoded, kotlin.text.Charsets.UTF_8);
    }

    /**
     * Synchronized so the lookup and any generation happen as one step for callers sharing this
     * helper. Without it, two threads could both miss the alias and each generate a key.
     */
    public final synchronized SecretKey getOrCreateKey(Context context, String keyAlias, boolean invalidatedByBiometric, boolean authKeyRequired, boolean strongBox) throws EncryptionException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(keyAlias, "keyAlias");
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            SecretKey existingKey = null;
            // AndroidKeyStore must be loaded before it can be queried; without load, getKey throws
            // KeyStoreException.
            keystore.load(null);
            Key storedKey = keystore.getKey(keyAlias, null);
            // A missing entry, or one that is not a SecretKey, counts as absent, and a new secret
            // key is generated under the same alias.
            if (storedKey instanceof SecretKey) {
                existingKey = (SecretKey) storedKey;
            }
            return existingKey == null
                    ? SecretKeyGenerator.instance.generateKey(
                            keyAlias,
                            context,
                            invalidatedByBiometric,
                            authKeyRequired,
                            strongBox)
                    : existingKey;
        } catch (KeyStoreException e) {
            throw new EncryptionException(-4409, e);
        } catch (IOException e) {
            throw new EncryptionException(-4409, e);
        } catch (CertificateException e) {
            throw new EncryptionException(-4409, e);
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionException(-4409, e);
        } catch (UnrecoverableKeyException e) {
            throw new EncryptionException(-4409, e);
        } catch (EncryptionException e) {
            throw e;
        } catch (Exception e) {
            // StrongBoxUnavailableException exists only from API 28, so the version is checked
            // first. It maps to -4416, and every other failure maps to -4409.
            if (Build.VERSION.SDK_INT >= 28 && (e instanceof StrongBoxUnavailableException)) {
                throw new EncryptionException(-4416, e);
            }
            throw new EncryptionException(-4409, e);
        }
    }
}
