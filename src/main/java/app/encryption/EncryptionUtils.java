package app.encryption;

import android.content.Context;

import com.cyvevex.obneza.sdk.utils.devicebinding.DeviceBinding;

import app.security.CompositeDeviceBinding;
import app.security.HmacDeviceBinding;
import app.security.SerialDeviceBinding;
import app.security.SettingsDeviceBinding;
import exceptions.EncryptionException;

/**
 * Device-bound values from a salt of at least 64 characters, as uppercase hex.
 */
public final class EncryptionUtils {
    private EncryptionUtils() {
    }

    /**
     * Binds to the settings id, the serial, or both, as the request asks; the settings id when it
     * asks for neither.
     */
    public static String generate(EncryptionRequest request) throws EncryptionException {
        DeviceBinding binding = request.includeDeviceId && request.includeSerial
                ? new CompositeDeviceBinding(request.context)
                : request.includeSerial ? new SerialDeviceBinding(request.context)
                : new SettingsDeviceBinding(request.context);
        return binding.a(request.salt);
    }

    /**
     * Binds to a key store key made for this salt on this device (StrongBox where the device has
     * it, the key store helper's default).
     */
    public static String generateForDevice(String salt, Context context) throws EncryptionException {
        return new HmacDeviceBinding(context, true).a(salt);
    }
}
