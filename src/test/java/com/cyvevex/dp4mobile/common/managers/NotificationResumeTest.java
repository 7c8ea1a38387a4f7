package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.activation3.SecureChannelHandler;
import app.activation3.TransactionAuthFlow;
import app.credentials.HttpTransport;
import bank.BankServer;
import bank.SecureChannel;
import com.cyvevex.obneza.mobile.android.R;
import com.cyvevex.obneza.mobile.android.views.activities.ObnezaActivity;
import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import keystore.AndroidKeyStoreProvider;
import obneza.SecureChannelTest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app opened from a tapped notification, with an activated token on the device. */
@RunWith(RobolectricTestRunner.class)
public class NotificationResumeTest {
    private BankServer server;
    private final CopyOnWriteArrayList<Map<String, String>> details = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        AppStartTest.grantPermissions();
        server = new BankServer(0).start();
        server.endpoint("/channel/detail", (params, body) -> {
            details.add(params);
            try {
                String transaction = ByteUtils.toHex("0;1;TX42;4;0;bank".getBytes(StandardCharsets.UTF_8));
                return server.fields(params, "json", "SECURE_CHANNEL_MESSAGE",
                        SecureChannel.message(SecureChannelTest.SERIAL, 3, transaction, SecureChannelTest.TOKEN_KEY));
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        CustomizationManagerTest.install(new String(app.getAssets().open("xml/en.xml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("127.0.0.1:18765", "127.0.0.1:" + server.getPort()));
        HttpTransport.install();
        FlowManagerTest.NoBiometrics.install();
        PushRegistrationTest.device();
        PushRegistrationTest.storeActivatedToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the app from a notification with this payload and runs it until the screen with this id shows. */
    private ActivityController<ObnezaActivity> open(String payload, int step) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObnezaActivity.class)
                .putExtra("com.cyvevex.obneza.sdk.utils.notification.VASCO_PAYLOAD", payload);
        ActivityController<ObnezaActivity> controller = Robolectric.buildActivity(ObnezaActivity.class, intent).setup();
        for (int i = 0; i < 200 && controller.get().getStep() != step; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** A plain payload: two characters, the serial, two characters, the TDS action id. */
    @Test
    public void aTransactionNotificationResumesItsApplication() throws Exception {
        ObnezaActivity activity = open("00" + SecureChannelTest.SERIAL + "0001", 7).get();
        assertEquals(7, activity.getStep());
        assertEquals(TransactionAuthFlow.class, AbstractFlowManager.getInstance().getCurrentStep().getClass());
    }

    /** A push received while a screen shows retitles it with the profile's text for that. */
    @Test
    public void aPushInFrontRetitlesTheScreen() throws Exception {
        ActivityController<ObnezaActivity> controller = open("00" + SecureChannelTest.SERIAL + "0001", 7);
        controller.pause().newIntent(new Intent().putExtra("com.cyvevex.obneza.sdk.utils.notification.VASCO_PAYLOAD", "00" + SecureChannelTest.SERIAL + "0001")
                .putExtra("com.cyvevex.obneza.sdk.utils.notification.FOREGROUND_NOTIFICATION", true)).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CustomizationManager.getActiveCustomization().getSettings().getActivation().getCode(),
                ((TextView) controller.get().findViewById(R.id.view_text_logo)).getText().toString());
    }

    @Test
    public void aSecureChannelMessageOpensItsTransactionFromTheServersDetail() throws Exception {
        String body = ByteUtils.toHex("1;03;TX42".getBytes(StandardCharsets.UTF_8));
        ObnezaActivity activity = open(SecureChannel.message(SecureChannelTest.SERIAL, 3, body, SecureChannelTest.TOKEN_KEY), 46).get();
        assertEquals(46, activity.getStep());
        assertEquals(SecureChannelHandler.class, AbstractFlowManager.getInstance().getCurrentStep().getClass());
        assertEquals(1, details.size());
        assertEquals(SecureChannelTest.SERIAL, details.get(0).get("serialNumber"));
        assertEquals("TX42", details.get(0).get("challenge"));
    }
}
