package app.credentials;

import android.content.Context;
import android.content.SharedPreferences;

import app.session.ConnectionInfo;
import com.cyvevex.dp4mobile.common.managers.StorageMigrationManager;
import utils.StringUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads what older versions of the app left: the encrypted state in the file "dfmsl" (four
 * digits of retry count, then the hex payload) and the plain record in the preferences "dfmsl",
 * one value per tag of the stored state.
 */
public class LegacyMigrationManager extends StorageMigrationManager {
    private static final String LEGACY_NAME = "dfmsl";
    /** The PBKDF2 iteration count of the legacy payload key, as for the app's stores. */
    private static final int ITERATIONS = 320;
    private final Context context;

    private LegacyMigrationManager(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        instance = new LegacyMigrationManager(context);
    }

    @Override
    public void clearLegacyData() {
        context.getSharedPreferences(LEGACY_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Override
    public void finishMigration() {
        context.deleteFile(LEGACY_NAME);
    }

    @Override
    protected int getStorageSlot() {
        return ITERATIONS;
    }

    /**
     * Null when the preferences hold nothing.
     */
    @Override
    protected ConnectionInfo readLegacyRecord() {
        SharedPreferences prefs = context.getSharedPreferences(LEGACY_NAME, Context.MODE_PRIVATE);
        if (prefs.getAll().isEmpty()) {
            return null;
        }
        ConnectionInfo record = new ConnectionInfo();
        record.setTimestamp(prefs.getLong("ts", 0));
        record.setHost(prefs.getString("ivr", null));
        record.setOnline(prefs.getBoolean("eula", false));
        record.setSecret(prefs.contains("sv") ? StringUtils.hexToBytes(prefs.getString("sv", null)) : null);
        record.setNonce(prefs.contains("dv") ? StringUtils.hexToBytes(prefs.getString("dv", null)) : null);
        record.setUserId(prefs.getString("rId", null));
        record.setName(prefs.getString("uId", null));
        record.setState(prefs.getString("tds", record.getState()));
        return record;
    }

    /**
     * Null when there is no legacy file.
     */
    @Override
    protected String readLegacyPayload() throws IOException {
        File file = context.getFileStreamPath(LEGACY_NAME);
        if (!file.exists()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return new String(data, "UTF-8");
    }
}
