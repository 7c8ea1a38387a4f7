/*
 * Picks a device identifier from the hardware serial or, when that cannot be used, from a random
 * UUID kept through ByteUtils in shared preferences. a() hashes that identifier with the salt and
 * the fixed suffix into hex. getDeviceId reads the Settings.Secure value and passes it, together
 * with the preferences, to ByteUtils. It writes the chosen id back on each call, so later calls
 * return the same value.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBinding;
import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

import crypto.StringUtils;
import exceptions.EncryptionException;
import kotlin.jvm.internal.Intrinsics;
import app.permissions.ContextHelper;

public final class SerialDeviceBinding implements DeviceBinding {
    private final Context context;

    public SerialDeviceBinding(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    private final String getSettingsSecureId() {
        // In this class the value is not part of the id; it is only handed to ByteUtils along with
        // the preferences.
        String value = Settings.Secure.getString(context.getContentResolver(), ConstantStrings.instance.getSettingsKeyName());
        Intrinsics.checkNotNullExpressionValue(value, "getString(\n            c…ingsSecureKey()\n        )");
        return value;
    }

    private final String resolveStoredId(ByteUtils storageKeys) throws EncryptionException {
        String storedId = storageKeys.getStoredId();
        // When nothing is stored, a fresh random UUID is returned. It becomes stable only because
        // getDeviceId saves it afterwards.
        if (storedId == null) {
            storedId = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(storedId, "randomUUID().toString()");
        }
        return storedId;
    }

    private final void checkPhoneStatePermission(Context context) throws EncryptionException {
        // A nonzero permission result raises -4402; a zero result returns normally.
        if (ContextHelper.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != 0) {
            throw new EncryptionException(-4402, null, 2, null);
        }
    }

    private final String readSerial(Context context) throws EncryptionException {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                return Build.getSerial();
            }
            return Build.SERIAL;
        } catch (SecurityException e) {
            checkPhoneStatePermission(context);
            return null;
        }
    }

    @Override
    public String a(String salt) throws EncryptionException {
        Intrinsics.checkNotNullParameter(salt, "salt");
        try {
            if (salt.length() == 0) {
                throw new EncryptionException(-4403, null, 2, null);
            }
            if (salt.length() < 64) {
                throw new EncryptionException(-4404, null, 2, null);
            }
            String value = getDeviceId() + salt + ConstantStrings.instance.getSuffix();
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

    public final String getDeviceId() throws EncryptionException {
        String serialId;
        String settingsSecureId = getSettingsSecureId();
        SharedPreferences prefs = context.getSharedPreferences(ByteUtils.STORAGE_KEYS.getPreferencesName(), 0);
        Intrinsics.checkNotNullExpressionValue(prefs, "sharedPreferences");
        ByteUtils storageKeys = new ByteUtils(prefs, settingsSecureId);
        // Above API 28 the serial is never read and only the stored or new UUID is used. On 28 and
        // below, a null or "unknown" serial falls back the same way.
        if (Build.VERSION.SDK_INT > 28) {
            serialId = resolveStoredId(storageKeys);
        } else {
            String readSerial = readSerial(context);
            if (readSerial == null || Intrinsics.areEqual(readSerial, "unknown")) {
                readSerial = resolveStoredId(storageKeys);
            }
            serialId = readSerial;
        }
        // Saving on every call keeps the id stable. On API 28 and below, a readable serial
        // overwrites any UUID stored earlier.
        storageKeys.setStoredId(serialId);
        Locale locale = Locale.US;
        Intrinsics.checkNotNullExpressionValue(locale, "US");
        // Locale.US makes the result independent of the device locale; for example "a1b2" becomes
        // "A1B2".
        String upper = serialId.toUpperCase(locale);
        Intrinsics.checkNotNullExpressionValue(upper, "this as java.lang.String).toUpperCase(locale)");
        return upper;
    }
}
