package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import android.app.Activity;
import android.provider.Settings;

import app.credentials.DeviceIdProvider;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import app.credentials.SecureStorageManager;
import app.session.ActivationState;
import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageManagerTest {

    /** The device: its Android ID, from which the app's key manager binds the storage key. */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f2e9a7b3d4c60");
        DeviceIdProvider.install();
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        CustomizationManagerTest.install(null);
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        device();
    }

    @Test
    public void savedAccountsComeBackInANewInstance() throws Exception {
        SecureStorageManager.install(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().load();
        ActivationState account = new ActivationState();
        account.setActivationCode("Work");
        account.setUserId("user1");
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
        assertEquals("user1", loaded.getUserId());
        assertEquals("ALWAYS", loaded.getStatus());
        assertArrayEquals(new byte[] {1, 2, 3}, loaded.getPayload());
        assertArrayEquals(new byte[] {4, 5}, loaded.getSignature());
        assertTrue(StorageManager.getInstance().getState().isBusy());
    }
}
