package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.activation.AbstractKeyManager;
import app.credentials.SecureStorageManager;
import app.session.ActivationState;
import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageManagerTest {

    /** The device's keys, which the platform key manager derives from hidden material. */
    static class Keys extends AbstractKeyManager {
        static void install() {
            instance = new Keys();
        }

        protected String buildFromSeed(String password) { return "seed" + password; }
        protected String buildFromDevice() { return null; }
        protected String buildFromHost() { return null; }
        protected String buildFromPassword(String password) { return "pw" + password; }
        protected String buildDefault() { return "default"; }
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        CustomizationManagerTest.install(null);
        Keys.install();
    }

    @Test
    public void savedAccountsComeBackInANewInstance() throws Exception {
        SecureStorageManager.install(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().load();
        ActivationState account = new ActivationState();
        account.setActivationCode("Work");
        account.setChallenge("user1");
        account.setPayload(new byte[] {1, 2, 3});
        account.setSignature(new byte[] {4, 5});
        account.setStatus("ALWAYS");
        StorageManager.getInstance().getState().addAccount(account);
        StorageManager.getInstance().getState().setBusy(true);
        StorageManager.getInstance().save();

        SecureStorageManager.install(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().load();
        assertEquals(1, StorageManager.getInstance().getState().getAccounts().size());
        ActivationState loaded = (ActivationState) StorageManager.getInstance().getState().getAccounts().get(0);
        assertEquals("Work", loaded.getActivationCode());
        assertEquals("user1", loaded.getChallenge());
        assertEquals("ALWAYS", loaded.getStatus());
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.getPayload());
        assertArrayEquals(new byte[] {4, 5}, loaded.getSignature());
        assertTrue(StorageManager.getInstance().getState().isBusy());
    }
}
