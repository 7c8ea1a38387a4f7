package app.security;

import android.content.SharedPreferences;

/**
 * The id SerialDeviceBinding falls back on when no serial is read, kept in shared preferences
 * under the settings id: a changed settings id starts from a new id.
 */
public final class ByteUtils {
    public static final Keys STORAGE_KEYS = new Keys();

    private final SharedPreferences prefs;
    private final String settingsSecureId;

    public ByteUtils(SharedPreferences prefs, String settingsSecureId) {
        this.prefs = prefs;
        this.settingsSecureId = settingsSecureId;
    }

    public String getStoredId() {
        return prefs.getString(settingsSecureId, null);
    }

    public void setStoredId(String id) {
        prefs.edit().putString(settingsSecureId, id).apply();
    }

    public static final class Keys {
        public String getPreferencesName() {
            return "device_binding";
        }
    }
}
