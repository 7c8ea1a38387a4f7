package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import app.activation.AbstractDeviceIdentifierManager;
import app.activation.AbstractKeyManager;
import app.credentials.ActionController;
import app.credentials.DeviceIdProvider;
import app.credentials.HttpTransport;
import app.credentials.PlatformSettings;
import app.credentials.RetryingPoller;
import app.credentials.SecureStorageManager;
import app.session.ActivationState;
import bank.BankServer;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import com.cyvevex.obneza.sdk.obfuscated.KeyConstants;
import com.cyvevex.obneza.sdk.obfuscated.ObnezaCrypto;
import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.TokenFixture;
import keystore.AndroidKeyStoreProvider;
import obneza.ObnezaApi;
import obneza.SecureChannelTest;
import requests.AccountRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Push registration with the bank's server, as the flow's security checks start it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRegistrationTest {

    /** The device as the launcher gives it: an Android ID, the current activity, the platform's key manager and device identifier. */
    static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f2e9a7b3d4c60");
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        DeviceIdProvider.install();
        PlatformSettings.install();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private BankServer server;
    private ActivationState account;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new BankServer(0).start();
        CustomizationManagerTest.install(new String(app.getAssets().open("xml/en.xml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("127.0.0.1:18765", "127.0.0.1:" + server.getPort()));
        HttpTransport.install();
        device();
        SecureStorageManager.install(app);
        ActionController.install();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        account = storeActivatedToken();
    }

    /** Stores a token activated with the secure channel (SecureChannelTest's keys, PIN 1593) under the key manager's key for it. */
    static ActivationState storeActivatedToken() throws Exception {
        return storeActivatedToken(TokenFixture.channelToken());
    }

    static ActivationState storeActivatedToken(OtpView made) throws Exception {
        StorageManager.getInstance().load();
        ActivationState account = new ActivationState();
        byte[][] token = SecureChannelTest.activated(made, AbstractKeyManager.getInstance().getKeyForPolicy(account));
        account.setVerified(true);
        account.setPayload(token[0]);
        account.setSignature(token[1]);
        StorageManager.getInstance().getState().addAccount(account);
        StorageManager.getInstance().save();
        return account;
    }

    @After
    public void tearDown() {
        NotificationManager2.instance = null;
        server.stop();
    }

    /** Starts the registration and runs the main looper until the account keeps its push payload. */
    private void register(Context context) throws InterruptedException {
        RetryingPoller.install(context);
        NotificationManager2.updateNotificationIfNeeded();
        for (int i = 0; i < 200 && account.getDeviceId() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theServerGetsThePushPayloadUnderTheTokensKey() throws Exception {
        register(app);
        assertEquals(1, server.getPushes().size());
        Map<String, String> push = server.getPushes().get(0);
        assertEquals(SecureChannelTest.SERIAL, push.get("serialNumber"));
        assertEquals(AbstractDeviceIdentifierManager.getInstance().getDeviceIdentifier(), push.get("deviceCode"));
        AccountRequest request = ObnezaApi.loadProfile(push.get("notificationId")).getAccountRequest();
        assertEquals(36, request.messageType);
        assertEquals(account.getDeviceId(), ObnezaCrypto.encryptAccount(false, request,
                ObnezaCrypto.mixKeys(SecureChannelTest.TOKEN_KEY, KeyConstants.keySaltE)));
    }

    /**
     * A denied notification permission and a refused registration are both tried again (the
     * transport itself sends each request twice; a new attempt comes with a new nonce).
     */
    @Test
    public void failuresAreTriedAgain() throws Exception {
        server.setPushFailures(2);
        register(new ContextWrapper(app) {
            boolean asked;

            @Override
            public int checkPermission(String permission, int pid, int uid) {
                boolean first = !asked;
                asked = true;
                return first ? PackageManager.PERMISSION_DENIED : super.checkPermission(permission, pid, uid);
            }
        });
        List<Map<String, String>> pushes = server.getPushes();
        assertEquals(3, pushes.size());
        assertEquals(pushes.get(0).get("notificationId"), pushes.get(1).get("notificationId"));
        assertNotEquals(pushes.get(1).get("notificationId"), pushes.get(2).get("notificationId"));
    }
}
