/*
 * Produces a device-bound hex value by computing HMAC-SHA256 over the salt with a secret key held
 * in the Android keystore. The alias is the decoded prefix followed by the Base64 of the salt's
 * hash, from KeyStoreHelper.createSignature. Each distinct salt therefore gets its own key,
 * created on first use and reused afterwards.
 */
package app.security;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBinding;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import exceptions.EncryptionException;
import kotlin.jvm.internal.Intrinsics;

public final class HmacDeviceBinding implements DeviceBinding {
    private final Context context;
    private final boolean strongBox;

    public HmacDeviceBinding(Context context, boolean strongBox) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.strongBox = strongBox;
    }

    // Decodes the key alias prefix stored XOR-encoded with each byte's index.
    private final String getPrefix() {
        byte[] bytes = new byte[25];
        int[] encoded = {79, 111, 103, 80, 116, 100, 104, 88, 76, 108, 124, 98, 111, 104, 76, 102, 126, 117, 123, 125,
                115, 74, 69, 82, 71};
        for (int i = 0; i < 25; i++) {
            bytes[i] = (byte) (encoded[i] ^ i);
        }
        return new String(bytes, kotlin.text.Charsets.UTF_8);
    }

    @Override
    public String a(String salt) throws EncryptionException {
        Intrinsics.checkNotNullParameter(salt, "salt");
        // Checked before the try, so these are never wrapped. An empty salt gives -4403 and fewer
        // than 64 chars gives -4404, the same codes the other bindings use.
        if (salt.length() == 0) {
            throw new EncryptionException(-4403, null, 2, null);
        }
        if (salt.length() < 64) {
            throw new EncryptionException(-4404, null, 2, null);
        }
        try {
            // Mask 8 forces authKeyRequired to false, and bit 16 is clear, so the strongBox field
            // passes through unchanged. The key therefore never needs user authentication.
            SecretKey key = KeyStoreHelper.getOrCreateKeyWithDefaults(
                    KeyStoreHelper.instance,
                    context,
                    KeyStoreHelper.instance.createSignature(salt, getPrefix()),
                    false,
                    false,
                    strongBox,
                    8,
                    null);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            byte[] bytes = salt.getBytes(kotlin.text.Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            return HexCodec.toHex(mac.doFinal(bytes));
        } catch (EncryptionException e) {
            throw e;
        } catch (SecurityException e) {
            throw new EncryptionException(-4402, null, 2, null);
        } catch (Exception e) {
            throw new EncryptionException(-4400, e);
        }
    }
}
