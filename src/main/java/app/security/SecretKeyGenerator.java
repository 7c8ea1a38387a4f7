/*
 * Generates a new HMAC-SHA256 secret key inside the Android keystore under the given alias;
 * KeyStoreHelper calls it when no key exists yet. The spec comes from AuthKeySpecBuilder when user
 * authentication is required and from KeyGenSpecBuilder otherwise. build() finalises the spec
 * before init.
 */
package app.security;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import exceptions.EncryptionException;
import kotlin.jvm.internal.Intrinsics;

public final class SecretKeyGenerator {
    public static final SecretKeyGenerator instance = new SecretKeyGenerator();

    private SecretKeyGenerator() {
    }

    public final SecretKey generateKey(String keyAlias, Context context, boolean invalidatedByBiometric, boolean authKeyRequired, boolean strongBox) throws EncryptionException {
        KeyGenParameterSpec.Builder builder;
        Intrinsics.checkNotNullParameter(keyAlias, "keyAlias");
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Naming the AndroidKeyStore provider makes generateKey create the key inside the
            // keystore and store it under the alias, which is how later lookups by KeyStoreHelper
            // find it.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
            if (authKeyRequired) {
                builder = new AuthKeySpecBuilder(context, keyAlias, invalidatedByBiometric, strongBox).createBuilder();
            } else {
                builder = new KeyGenSpecBuilder(context, keyAlias, strongBox).createSpecBuilder();
            }
            keyGenerator.init(builder.build());
            SecretKey generateKey = keyGenerator.generateKey();
            Intrinsics.checkNotNullExpressionValue(generateKey, "keyGenerator.generateKey()");
            return generateKey;
        } catch (NoSuchAlgorithmException e) {
            throw new EncryptionException(-4409, e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new EncryptionException(-4409, e);
        } catch (NoSuchProviderException e) {
            throw new EncryptionException(-4409, e);
        } catch (Exception e) {
            // Follows KeyStoreHelper's mapping: StrongBoxUnavailableException on API 28 or later
            // gives -4416, so callers can tell a missing StrongBox apart from other failures,
            // which give -4409.
            if (Build.VERSION.SDK_INT >= 28 && (e instanceof StrongBoxUnavailableException)) {
                throw new EncryptionException(-4416, e);
            }
            throw new EncryptionException(-4409, e);
        }
    }
}
