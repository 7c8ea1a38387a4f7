package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.activation.AbstractBiometricManager;
import app.activation.ActivationUtils;
import app.activation3.ActivationController;
import app.activation3.FlowBase;
import app.credentials.ActionController;
import app.credentials.DeviceCheckProvider;
import app.credentials.HttpTransport;
import app.credentials.PlatformSettings;
import bank.BankServer;
import app.session.ActivationState;
import obneza.ObnezaApi;
import obneza.ObnezaApiTest;
import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.SessionCrypto;
import com.cyvevex.obneza.sdk.obfuscated.SessionFactory;
import com.cyvevex.obneza.sdk.obfuscated.TokenFixture;
import exceptions.ManagerException;
import prompt.PromptStrings;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import app.credentials.LegacyMigrationManager;
import app.credentials.SecureStorageManager;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import keystore.AndroidKeyStoreProvider;
import listeners.FlowListener;
import model.DialogMessage;
import model.ErrorEvent;
import policy.SecurityInfo;
import results.FinishResult;
import results.ProcessResult;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlowManagerTest {

    /** The screen: keeps the id of the last screen shown, the last error and how often the scanner opened. */
    static class Screen implements FlowListener {
        int step, scans;
        ErrorEvent error;
        SecurityInfo shown;
        DialogMessage dialog;
        String progress;
        final Map<Integer, String> params = new HashMap<>();

        public int getStep() { return step; }
        public void setScreenId(int screenId) { step = screenId; }
        public String getParam(int key) { return params.get(key); }
        public void showScreen(SecurityInfo screen) { step = screen.getScreenId(); shown = screen; scans += screen.isScannerRequired() ? 1 : 0; }
        public void showError(ErrorEvent event) { if (!event.isProgress()) error = event; else progress = event.getMessage(); }
        public void showDialog(DialogMessage dialog) { this.dialog = dialog; }
        public void dismissProgressDialog() { }
        public void updateTitle(String title) { }
        public void close() { }
        public void refresh() { }
        public void start() { }
    }

    /** A device without biometrics. */
    static class NoBiometrics extends AbstractBiometricManager {
        static void install() { instance = new NoBiometrics(); }
        public boolean isAvailable() { return false; }
        public boolean isSupported() { return false; }
        public boolean isEnrolled() { return false; }
        public boolean isEnabled() { return false; }
        public Map.Entry authenticate(String p, int m, String r, String c, String f, boolean d) { return null; }
        public String getValue(String accountId) { return null; }
        public void setValue(String accountId, String data) { }
        public void clearSession(String accountId) { }
    }

    final Screen screen = new Screen();
    BankServer server;
    String profile = "xml/en.xml";

    @After
    public void tearDown() {
        server.stop();
        ContextDataManager.clear(); // a flow left on its step keeps its values
    }

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidKeyStoreProvider.install();
        server = new BankServer(0).start();
        install("warn");
        Application app = RuntimeEnvironment.getApplication();
        HttpTransport.install();
        DPMobileApplication.setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
        StorageManagerTest.device();
        SecureStorageManager.install(app);
        LegacyMigrationManager.install(app);
        DeviceCheckProvider.install(app);
        ActionController.install();
        NoBiometrics.install();
        PlatformSettings.install();
        AbstractFlowManager.getInstance().attachView(screen);
    }

    /** The shipped profile pointing at the stand-in server, with the given root policy and replacements. */
    void install(String rootPolicy, String... replacements) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String xml = new String(app.getAssets().open(profile).readAllBytes(), StandardCharsets.UTF_8)
                .replace("rootPolicy=\"warn\"", "rootPolicy=\"" + rootPolicy + "\"")
                .replace("127.0.0.1:18765", "127.0.0.1:" + server.getPort());
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        CustomizationManagerTest.install(xml);
    }

    /** Selects on the current screen and waits until the flow is free again (a task may run). */
    void select(int selection) throws InterruptedException {
        AbstractFlowManager.getInstance().handleStepResult(selection);
        settle();
    }

    /** Waits until the flow is free again (a task may run). */
    void settle() throws InterruptedException {
        for (int i = 0; i < 100 && !AbstractFlowManager.getInstance().tryStartTask(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        AbstractFlowManager.getInstance().taskFinished();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsWithTheWelcomeThenTheActivation() throws Exception {
        select(18);
        assertEquals(null, screen.error);
        assertEquals(5, screen.getStep());
        select(17);
        assertEquals(null, screen.error);
        assertEquals(10, screen.getStep());
    }

    /** Without the bank's signed rules file the root check fails: "block" stops the start at its error. */
    @Test
    public void aBankThatBlocksRootedDevicesStopsAtTheRootCheck() throws Exception {
        install("block");
        select(18);
        assertEquals("An error occured during Root Detection", screen.error.getMessage());
        assertEquals(0, screen.getStep());
    }

    /** "warn" starts without the root check; the signature's risk level runs it and ends in the internal error. */
    @Test
    public void underWarnTheRootCheckWaitsForTheRiskLevel() throws Exception {
        select(18);
        assertEquals(5, screen.getStep());
        try {
            ActivationUtils.computeRiskLevel(null, 0);
            fail();
        } catch (ManagerException e) {
            assertEquals("InternalError", e.getErrorCode());
            assertEquals("An error occured during Root Detection", e.getCause().getMessage());
        }
    }

    @Test
    public void anUpdateTheServerOffersIsShownFirst() throws Exception {
        server.setUpdate("optional");
        select(18);
        assertEquals(null, screen.error);
        assertEquals(45, screen.getStep());
    }

    /**
     * A PIN-protected registration: the stand-in opens the client nonce with the key of the
     * activation password and answers the activation data and its nonce under that key (or, as a
     * server without the password, under another one).
     */
    private Object register(String serverPassword) throws Exception {
        install("warn", "<session length=", "<modeTwo enabled=\"true\"><secondarySlot active=\"true\"/></modeTwo><session length=");
        String[] clientNonce = new String[1];
        server.endpoint("/register", (params, body) -> {
            try {
                String nonce = params.get("nonce");
                byte[] iv = ByteUtils.fromHex(nonce.substring(0, 32));
                clientNonce[0] = ByteUtils.toHex(new PromptStrings("secret").decrypt(iv, ByteUtils.fromHex(nonce.substring(32))));
                String serverNonce = ByteUtils.toHex(new PromptStrings(serverPassword).encrypt(iv, new byte[32]));
                String xfad = ByteUtils.toHex(TokenFixture.staticVector()) + TokenFixture.SERIAL_DIGITS + TokenFixture.CODE;
                return new BankServer.Answer(BankServer.contentType("xml"), "<?xml version=\"1.0\"?><DP4Mobile retCode=\"0\">"
                        + "<Activation xfad=\"" + xfad + "\" nonces=\"" + serverNonce + "\"/></DP4Mobile>");
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        });
        select(18);
        select(17);
        ((ActivationController) AbstractFlowManager.getInstance().getCurrentStep()).submitCredentials("REG1", "AUTH1", "secret", null);
        settle();
        assertEquals(ContextDataManager.getByType(ContextDataManager.Type.CLIENT_NONCE), clientNonce[0]);
        return ContextDataManager.getByType(ContextDataManager.Type.DSAPP_ENCRYPTED_SERVER_NONCE);
    }

    @Test
    public void aPinProtectedRegistrationKeepsTheServersNonce() throws Exception {
        Object serverNonce = register("secret");
        assertEquals(null, screen.error);
        assertNotNull(serverNonce);
        assertEquals(29, screen.getStep());
    }

    @Test
    public void aServerWithoutTheActivationPasswordIsRefused() throws Exception {
        assertEquals(null, register("other"));
        assertEquals("The activation data do not belong together.", screen.error.getMessage());
    }

    /** Stores activated tokens (PIN 1593) under these names. */
    static void storeAccounts(String... names) throws Exception {
        StorageManager.getInstance().load();
        byte[] sv = TokenFixture.staticVector();
        for (String name : names) {
            ActivationState account = new ActivationState();
            account.setActivationCode(name);
            account.setVerified(true);
            account.setPayload(sv);
            account.setSignature(ObnezaApiTest.dynamicVector(sv));
            StorageManager.getInstance().getState().addAccount(account);
        }
        StorageManager.getInstance().save();
    }

    /** With the account list enabled, two activated tokens on the device are offered to choose from. */
    @Test
    public void twoActivationsAreOfferedInTheAccountList() throws Exception {
        install("warn", "<configSource", "<options enabled=\"true\"/><configSource");
        storeAccounts("Work", "Home");
        select(18);
        select(17);
        assertEquals(null, screen.error);
        assertEquals(25, screen.getStep());
    }

    /**
     * The multi-device bank's profile turns geolocation on: a step shows the wait message until the
     * fix arrives, then goes on; inside the zone the location is acquired, outside it status 2.
     */
    @Test
    public void theWaitScreenGivesWayToTheStepWhenTheFixArrives() throws Exception {
        installMultiDevice();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        int[] runs = new int[1];
        FlowBase step = new FlowBase(screen) {
            public void handleEvent(int event) { }
            protected void runStep() { runs[0]++; }
            public void getInstance() { } // as the app's steps do while the wait task ends
        };
        AbstractFlowManager.getInstance().setCurrentStepValue(step);
        for (double latitude : new double[] {50.5, 40.0}) {
            for (int i = 0; i < 100 && !gps.getLocationUpdateListeners().isEmpty(); i++) {
                Thread.sleep(20); // the last search lets go of its listener
            }
            screen.progress = null;
            GeolocationManager.getInstance().start();
            step.checkGeolocation();
            assertEquals("Finding your location...", screen.progress);
            int before = runs[0];
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(5.0);
            fix.setAccuracy(100);
            for (int i = 0; i < 300 && runs[0] == before; i++) {
                if (!gps.getLocationUpdateListeners().isEmpty()) {
                    fix.setTime(System.currentTimeMillis());
                    gps.simulateLocation(fix);
                }
                Thread.sleep(20);
            }
            assertEquals(before + 1, runs[0]);
            assertEquals(null, screen.error);
            assertEquals(latitude == 50.5 ? GeolocationManager.STATUS_ACQUIRED : GeolocationManager.STATUS_NOT_ACQUIRED,
                    GeolocationManager.getInstance().getStatus());
        }
    }

    /** Types the values (key, text, ...) on the current screen and confirms them; returns the error shown. */
    String enter(String... values) throws InterruptedException {
        for (int i = 0; i < values.length; i += 2) {
            screen.params.put(Integer.parseInt(values[i]), values[i + 1]);
        }
        screen.error = null;
        select(1);
        return screen.error == null ? null : screen.error.getMessage();
    }

    /** Home (1), the activation stored and verified as the next start reads it. */
    void assertActivatedHome() throws Exception {
        assertEquals(null, screen.error);
        assertEquals(1, screen.getStep());
        SecureStorageManager.install(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().load();
        assertEquals(1, StorageManager.getInstance().getState().getAccounts().size());
        assertTrue(((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0)).isVerified());
    }

    /**
     * Online activation: the registration the stand-in issued (a wrong authorization code is
     * refused with its error code), then the new PIN with its rules; a good PIN activates, the
     * server accepts the activation's OTP (/login) and home shows, whose help row opens.
     */
    @Test
    public void anOnlineActivationFetchesTheDataThenChecksTheNewPin() throws Exception {
        select(18);
        select(17);
        assertEquals(10, screen.getStep());
        assertEquals("The validation failed (code 2).", enter("7", "REG1", "6", "WRONG", "5", "secret"));
        assertEquals(null, enter("6", "AUTH1"));
        assertEquals(29, screen.getStep());
        assertEquals("The two passwords are not the same.", enter("2", "1593", "14", "1594"));
        assertEquals("The password needs at least 4 characters.", enter("2", "159", "14", "159"));
        assertEquals("The password is too easy to guess.", enter("2", "1234", "14", "1234"));
        assertEquals(null, enter("2", "1593", "14", "1593"));
        assertActivatedHome();
        select(604);
        assertEquals(42, screen.getStep());
    }

    /**
     * A deep link with serial number and activation code that starts the app leads to the PIN (28);
     * the server refuses a serial it did not issue.
     */
    @Test
    public void aDeepLinkWithSerialAndCodeActivatesAfterThePin() throws Exception {
        AutoLaunchHandler.launch("obneza://bank?serialnumber=7654321&activationcode=0123456789ABCDEF");
        assertEquals(28, screen.getStep());
        assertEquals("The bank does not know this activation.", enter("2", "1593", "14", "1593"));
    }

    /**
     * Manual entry (9) refuses an empty serial number; a scanned activation QR code (16) gives it,
     * checked against the bank's token (its static vector in the customization); the serial and
     * code the stand-in issued activate.
     */
    @Test
    public void manualEntryNeedsASerialNumberThatAScanGives() throws Exception {
        install("warn", "pendingPrompt=\"true\">", "pendingPrompt=\"true\"><settings count=\"1\"/>");
        select(18);
        select(17);
        assertEquals(9, screen.getStep());
        assertEquals("Enter the serial number.", enter("3", "0123456789ABCDEF", "2", "1593", "14", "1593"));
        screen.setScreenId(16);
        String qr = "<QRCode><SN>ABC1234567</SN><AC>0123456789ABCDEF</AC></QRCode>";
        assertEquals(null, enter("12", ByteUtils.toHex(qr.getBytes(StandardCharsets.UTF_8)), "15", "1"));
        assertEquals(9, screen.getStep());
        assertEquals("ABC1234567", ContextDataManager.getByTypeAndOrigin(ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Origin.SCANNER));
        assertEquals(null, enter("9", "1234567", "3", "0123456789ABCDEF", "2", "1593", "14", "1593"));
        assertActivatedHome();
    }

    /** The multi-device bank's profile, which a device set to en-GB loads, with these replacements. */
    private void installMultiDevice(String... replacements) throws Exception {
        profile = "xml/en-GB.xml";
        install("warn", replacements);
    }

    /**
     * Multi-device activation online (32): the licence for the registration the stand-in issued (a
     * wrong authorization code is refused with its code), the instance it activates from the
     * device code, then the PIN (37), confirmed: the response (23), then home with the token stored.
     */
    @Test
    public void aMultiDeviceActivationGetsTheLicenceAndTheInstanceFromTheServer() throws Exception {
        installMultiDevice();
        select(18);
        select(17);
        assertEquals(21, screen.getStep());
        select(1000);
        assertEquals(32, screen.getStep());
        assertEquals("The validation failed (code 2).", enter("7", "REG1", "6", "WRONG", "5", "secret"));
        assertEquals(null, enter("6", "AUTH1"));
        assertEquals(37, screen.getStep());
        assertEquals("The two passwords are not the same.", enter("2", "1593", "14", "1594"));
        assertEquals(null, enter("2", "1593", "14", "1593"));
        assertEquals(23, screen.getStep());
        select(1);
        assertEquals(1, screen.getStep());
        ActivationState account = AbstractFlowManager.getInstance().getSelectedAccount();
        assertEquals(Arrays.asList(account), StorageManager.getInstance().getState().getAccounts());
        assertEquals(ByteUtils.toHex(server.getChannelVector()), ByteUtils.toHex(account.getPayload()));
    }

    /**
     * From the bank's images (item images): the scanned licence (34) gives the device code (35),
     * then the device activation image (36) leads to the PIN (37); one of the other kind is refused.
     */
    @Test
    public void scannedImagesActivateAfterTheDeviceCode() throws Exception {
        installMultiDevice();
        select(18);
        select(17);
        select(1001);
        assertEquals(34, screen.getStep());
        assertEquals(null, enter("12", server.licenceMessage()));
        assertEquals(35, screen.getStep());
        assertEquals(null, enter());
        assertEquals("The scanned image is not a device activation image.", enter("12", server.licenceMessage()));
        assertEquals(null, enter("12", server.instanceMessage()));
        assertEquals(37, screen.getStep());
    }

    /**
     * With this serial's activation on the device, its licence (renewed from the menu, 25, or
     * scanned as a message from the bank, 38) asks to replace it where the bank allows it.
     */
    @Test
    public void aLicenceForTheActivatedSerialAsksToReplaceIt() throws Exception {
        installMultiDevice("replaceAllowed=\"true\" ", "");
        // Activated through both messages with a pre-derived key in the PIN's place, its PIN accepted once.
        byte[] sv = server.getChannelVector();
        ProcessResult first = ObnezaApi.createChallenge(ObnezaApi.loadProfile(server.licenceMessage()).getAccountRequest(), ByteUtils.toHex(sv), "device", (byte) 0, 0);
        FinishResult done = SessionCrypto.finishTransaction(first.getData(), first.getSignature(),
                ObnezaApi.loadProfile(server.instanceMessage()).getAccountRequest(), null, 0, TokenFixture.KEY, true, "device");
        OtpView token = SessionFactory.createSession(sv, done.getSignature());
        token.state.authStatus = 1;
        StorageManager.getInstance().load();
        ActivationState account = new ActivationState();
        account.setActivationCode("Work");
        account.setVerified(true);
        account.setPayload(sv);
        account.setSignature(SessionFactory.getSession(token));
        StorageManager.getInstance().getState().addAccount(account);
        StorageManager.getInstance().save();
        select(18);
        select(17);
        screen.setScreenId(2);
        select(25);
        select(1001);
        assertEquals(34, screen.getStep());
        assertEquals("The activation on this device cannot be replaced.", enter("12", server.licenceMessage()));
        select(0);
        select(0);
        installMultiDevice("selectedName=\"bank\"", "selectedName=\"images\"");
        select(503);
        assertEquals(38, screen.getStep());
        assertEquals(null, enter("12", server.licenceMessage(), "15", "1"));
        assertEquals("Replace the activation on this device?", screen.dialog.getTitle());
        AbstractFlowManager.getInstance().handleEvent(17);
        assertEquals(35, screen.getStep());
    }

    /** The credentials scanned (33) fetch the licence as typed ones do; the scanner does not open again meanwhile. */
    @Test
    public void scannedCredentialsFetchTheLicence() throws Exception {
        installMultiDevice("<policy primary", "<policy mode=\"1\" primary");
        select(18);
        select(17);
        select(1000);
        assertEquals(33, screen.getStep());
        StringBuilder image = new StringBuilder("04");
        for (String field : new String[] {"REG1", "AUTH1", "secret", ""}) {
            image.append(String.format("%02d", 2 * field.length())).append(ByteUtils.toHex(field.getBytes(StandardCharsets.UTF_8)));
        }
        assertEquals(null, enter("12", image.toString()));
        assertEquals(37, screen.getStep());
        assertEquals(1, screen.scans);
    }

    /** A deep link with registration id, authorization code and activation password fetches the licence. */
    @Test
    public void aDeepLinkWithRegistrationAndAuthorizationCodeFetchesTheLicence() throws Exception {
        installMultiDevice();
        select(18);
        AutoLaunchHandler.launch("obneza://bank?identifier=REG1&authorizationcode=AUTH1&activationpassword=secret");
        settle();
        assertEquals(37, screen.getStep());
    }

    /**
     * App-to-app: another app's deep link with its callbacks and a secure-channel message the bank
     * built for the activated token; Cancel goes to x-cancel, the PIN gives the success URL the OTP.
     */
    @Test
    public void anotherAppsMessageValidatedWithThePinSendsTheOtpToItsSuccessUrl() throws Exception {
        installMultiDevice();
        select(18);
        select(17);
        select(1000);
        enter("7", "REG1", "6", "AUTH1", "5", "secret");
        enter("2", "1593", "14", "1593");
        select(1);
        String back = "http://127.0.0.1:" + server.getPort() + "/return";
        String link = "obneza://app2app_secure_channel?x-success=" + URLEncoder.encode(back + "?otp=%_OTP_%", "UTF-8")
                + "&x-error=" + URLEncoder.encode(back + "?error", "UTF-8") + "&x-cancel=" + URLEncoder.encode(back + "?cancel", "UTF-8")
                + "&secure_message=" + server.channelMessage("5300A8" + ByteUtils.toHex("PAY&SUM=5".getBytes(StandardCharsets.UTF_8)));
        Application app = RuntimeEnvironment.getApplication();
        AutoLaunchHandler.launch(link);
        assertEquals(39, screen.getStep());
        select(0);
        assertEquals(back + "?cancel", shadowOf(app).getNextStartedActivity().getDataString());
        AutoLaunchHandler.launch(link);
        assertEquals(null, enter("2", "1593"));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().matches(java.util.regex.Pattern.quote(back) + "\\?otp=[0-9]{8}"));
    }
}
