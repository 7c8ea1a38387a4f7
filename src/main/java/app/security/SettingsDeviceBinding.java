/*
 * Derives a hex value from the uppercased Settings.Secure entry named by ConstantStrings, joined
 * with the caller's salt and the fixed suffix and hashed with StringUtils.hash.
 * CompositeDeviceBinding also calls getSettingsId and places its result first in its own hashed
 * input.
 */
package app.security;

import android.content.Context;
import android.provider.Settings;

import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBinding;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.nio.charset.Charset;
import java.util.Locale;

import crypto.StringUtils;
import exceptions.EncryptionException;
import kotlin.jvm.internal.Intrinsics;

public final class SettingsDeviceBinding implements DeviceBinding {
    private final Context context;

    public SettingsDeviceBinding(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public String a(String salt) throws EncryptionException {
        Intrinsics.checkNotNullParameter(salt, "salt");
        try {
            // These checks throw inside the try, but the EncryptionException catch rethrows them
            // unchanged. They keep -4403 for an empty salt and -4404 for fewer than 64 chars
            // instead of becoming -4400.
            if (salt.length() == 0) {
                throw new EncryptionException(-4403, null, 2, null);
            }
            if (salt.length() < 64) {
                throw new EncryptionException(-4404, null, 2, null);
            }
            String value = getSettingsId() + salt + ConstantStrings.instance.getSuffix();
            Charset charset = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(charset, "forName(charsetName)");
            byte[] bytes = value.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            UtilitiesSDKCryptoResponse response = StringUtils.hash((byte) 3, bytes);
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

    public final String getSettingsId() {
        String value = Settings.Secure.getString(
                context.getContentResolver(),
                ConstantStrings.instance.getSettingsKeyName());
        // Throws if the lookup returned null. Inside a() that failure becomes -4400 through the
        // generic catch.
        Intrinsics.checkNotNullExpressionValue(value, "getString(\n            c…ingsSecureKey()\n        )");
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        // Locale.US keeps the casing independent of the device locale; for example "9f3c" becomes
        // "9F3C".
        String upper = value.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upper, "this as java.lang.String).toUpperCase(locale)");
        return upper;
    }
}
