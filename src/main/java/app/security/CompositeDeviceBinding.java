/*
 * Derives a device-bound hex value from a caller-supplied salt. It joins the Settings-based id,
 * the serial-based id, the salt and a fixed suffix, hashes the UTF-8 bytes with StringUtils.hash
 * and hex-encodes the digest. Both ids are read fresh on each call through new
 * SettingsDeviceBinding and SerialDeviceBinding instances, and the serial path writes its chosen
 * id to shared preferences.
 */
package app.security;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBinding;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.nio.charset.Charset;

import crypto.StringUtils;
import exceptions.EncryptionException;
import kotlin.jvm.internal.Intrinsics;

public final class CompositeDeviceBinding implements DeviceBinding {
    private final Context context;

    public CompositeDeviceBinding(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public String a(String salt) throws EncryptionException {
        Intrinsics.checkNotNullParameter(salt, "salt");
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // These checks throw inside the try, but the first catch rethrows them unchanged. An
            // empty salt gives -4403 and one shorter than 64 UTF-16 chars gives -4404.
            if (salt.length() == 0) {
                throw new EncryptionException(-4403, null, 2, null);
            }
            if (salt.length() < 64) {
                throw new EncryptionException(-4404, null, 2, null);
            }
            String value = stringBuilder
                    .append(new SettingsDeviceBinding(context).getSettingsId())
                    .append(new SerialDeviceBinding(context).getDeviceId())
                    .append(salt)
                    .append(ConstantStrings.instance.getSuffix())
                    .toString();
            Intrinsics.checkNotNullExpressionValue(value, "toBeHashed.toString()");
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
            byte[] bytes = value.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            UtilitiesSDKCryptoResponse response = StringUtils.hash((byte) 3, bytes);
            // A nonzero return code from the hash maps to -4400, the same code the final catch
            // uses for any unexpected exception.
            if (response.getReturnCode() != 0) {
                throw new EncryptionException(-4400, null, 2, null);
            }
            return HexCodec.toHex(response.getOutputData());
        } catch (EncryptionException e) {
            throw e;
        } catch (Exception e) {
            throw new EncryptionException(-4400, e);
        }
    }
}
