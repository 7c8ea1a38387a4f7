package app.encryption;

import android.content.Context;

/**
 * What EncryptionUtils.generate binds a salt to: the device id (settings id), the serial, or both.
 */
public final class EncryptionRequest {
    final String salt;
    final Context context;
    boolean includeDeviceId;
    boolean includeSerial;

    public EncryptionRequest(String salt, Context context) {
        this.salt = salt;
        this.context = context;
    }

    public void setIncludeDeviceId(boolean includeDeviceId) {
        this.includeDeviceId = includeDeviceId;
    }

    public void setIncludeSerial(boolean includeSerial) {
        this.includeSerial = includeSerial;
    }
}
