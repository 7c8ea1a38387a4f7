package app.qrscanner.error;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import secure.storage.FileStorage;
import secure.storage.SecureKeyManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File stored = new File(context.getNoBackupFilesDir(), FileStorage.withPrefix("dfmf"));

    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    private static int code(ThrowingRunnable call) {
        return assertThrows(SecureStoreException.class, call).getErrorCode();
    }

    private SecureStore saved(String name, String value) throws Exception {
        SecureStore store = SecureStore.open("dfmf", "pw", 320, context);
        store.putString(name, value);
        store.generateAndSave("pw", 320, context);
        return store;
    }

    @Test
    public void reopenWithTheSamePasswordReadsTheValuesBack() throws Exception {
        SecureStore store = SecureStore.open("dfmf", "pw", 320, context);
        store.putString("alice", "secret");
        // "l*p" is 6C 2A 70: its hex holds the key/value separator's hex at an odd position.
        store.putString("bob", "l*p");
        store.putBytes("blob", new byte[]{1, 2, 3});
        store.generateAndSave("pw", 320, context);

        SecureStore reopened = SecureStore.open("dfmf", "pw", 320, context);
        assertEquals("secret", reopened.getString("alice"));
        assertEquals("l*p", reopened.getString("bob"));
        Map all = reopened.getAll();
        assertEquals(3, all.size());
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) all.get("blob"));
        assertEquals(-4315, code(() -> reopened.getString("blob")));
    }

    @Test
    public void wrongPasswordFailsTheSeal() throws Exception {
        saved("alice", "secret");
        assertEquals(-4316, code(() -> SecureStore.open("dfmf", "other", 320, context)));
    }

    @Test
    public void namesAndKeysAreLettersAndDigits() throws Exception {
        SecureStore store = SecureStore.open("my-store_v1.dat", "pw", 320, context);
        assertEquals(-4303, code(() -> SecureStore.open("a/b", "pw", 320, context)));
        assertEquals(-4310, code(() -> store.putString("user 1", "x")));
    }

    @Test
    public void removeAndDeleteFile() throws Exception {
        SecureStore store = saved("alice", "secret");
        store.remove("alice");
        assertEquals(-4311, code(() -> store.getString("alice")));
        assertEquals(-4311, code(() -> store.remove("alice")));

        SecureStore.deleteFile("dfmf", context);
        assertFalse(stored.exists());
        assertEquals(-4311, code(() -> SecureStore.open("dfmf", "pw", 320, context).getString("alice")));
        assertEquals(-4304, code(() -> SecureStore.deleteFile("dfmf", context)));
    }

    @Test
    public void storeInTheOldFolderIsMovedToTheNoBackupFolder() throws Exception {
        saved("alice", "secret");
        File old = new File(context.getFilesDir(), stored.getName());
        Files.move(stored.toPath(), old.toPath());

        assertEquals("secret", SecureStore.open("dfmf", "pw", 320, context).getString("alice"));
        assertFalse(old.exists());
        assertTrue(stored.exists());

        // With a store already in the no-backup folder, the old file is kept beside it, renamed.
        Files.copy(stored.toPath(), old.toPath());
        SecureStore.open("dfmf", "pw", 320, context);
        assertFalse(old.exists());
        assertEquals(1, context.getNoBackupFilesDir().list((dir, name) -> name.startsWith(stored.getName() + "_renamed_")).length);

        // A truncated old file is left where it is.
        Files.write(old.toPath(), "00".getBytes());
        assertEquals("secret", SecureStore.open("dfmf", "pw", 320, context).getString("alice"));
        assertTrue(old.exists());
    }

    /** A key asked with the key store's HMAC while the key store has no entry for it still follows the password. */
    @Test
    public void aKeyWithoutItsKeyStoreEntryFollowsThePassword() throws Exception {
        byte[] salt = SecureKeyManager.getCombinedKeyParts();
        byte[] one = new byte[32];
        byte[] two = new byte[32];
        SecureKeyManager.deriveKey(320, "pw", "absent", context.getPackageName(), true, salt, one);
        SecureKeyManager.deriveKey(320, "other", "absent", context.getPackageName(), true, salt, two);
        assertFalse(Arrays.equals(one, two));
    }
}
