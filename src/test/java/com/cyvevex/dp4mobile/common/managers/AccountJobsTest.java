package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.provider.Settings;

import app.activation.AbstractBiometricManager;
import app.activation.AbstractKeyManager;
import app.activation.AbstractPinFallbackManager;
import app.activation.SecureBuffer;
import app.credentials.DeviceIdProvider;
import app.credentials.PlatformSettings;
import app.session.ActivationState;
import bank.BankServer;
import obneza.ObnezaApi;
import results.FinishResult;
import model.ActionItem;
import model.ClipboardItem;
import model.EditableField;
import model.OtpEntry;
import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of an account activated with PIN 1593 (the stand-in bank's token, through the engine
 * with the device's key manager), from the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountJobsTest {
    private final FlowManagerTest flows = new FlowManagerTest();
    private final FlowManagerTest.Screen screen = flows.screen;

    @Before
    public void setUp() throws Exception {
        ContextDataManager.clear(); // values an earlier test class left (a user identifier)
        flows.setUp();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5c1f2e9a7b3d4c60");
        DeviceIdProvider.install();
        PlatformSettings.install();
        SecureBuffer.wipe(); // the PIN an earlier test left
    }

    /** Activates the bank's token with PIN 1593 under these names, as the activation hands it to the engine. */
    static void activate(String... names) throws Exception {
        StorageManager.getInstance().load();
        for (String name : names) {
            ActivationState account = new ActivationState();
            account.setActivationCode(name);
            account.setVerified(true);
            FinishResult done = ObnezaApi.generateChallengeResponse(ByteUtils.toHex(BankServer.staticVector()), "1234567",
                    "0123456789ABCDEF", null, null, "1593", AbstractKeyManager.getInstance().getKeyForPolicy(account), null);
            assertEquals(0, done.getReturnCode());
            account.setPayload(done.getData());
            account.setSignature(done.getSignature());
            StorageManager.getInstance().getState().addAccount(account);
        }
        StorageManager.getInstance().save();
    }

    @After
    public void tearDown() {
        flows.tearDown();
    }

    /** Starts with these accounts: the welcome (5), the account list (25), the first chosen: home (1). */
    private void start(String... accounts) throws Exception {
        activate(accounts);
        begin();
        flows.select(300);
    }

    private void begin() throws Exception {
        flows.select(18);
        flows.select(17);
    }

    /** Selects on the menu (2). */
    private void menu(int code) throws InterruptedException {
        screen.setScreenId(2);
        flows.select(code);
    }

    /** The response, OTP or signature shown (24, 18). */
    private String result() {
        for (Object item : screen.shown.getItems()) {
            if (item instanceof ClipboardItem) {
                return ((ClipboardItem) item).getLabel().getText();
            }
        }
        return null;
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (Object item : screen.shown.getItems()) {
            names.add(((OtpEntry) item).getDetails().getName());
        }
        return names;
    }

    /**
     * Screen 19 (PIN and challenge) while no PIN is buffered: the right PIN shows an OTP (24), a
     * second request shows one at once; a typed challenge gives its response, another challenge
     * another one, a longer one its text. Wrong PINs count down and the last locks.
     */
    @Test
    public void theOtpAndAChallengesResponseFollowTheRightPinWhileWrongOnesLock() throws Exception {
        start("Work");
        menu(19);
        assertEquals(19, screen.getStep());
        assertEquals(null, flows.enter("2", "1593", "11", ""));
        assertEquals(24, screen.getStep());
        String otp = result();
        flows.select(17);
        menu(19);
        assertEquals(24, screen.getStep());
        assertEquals(otp.length(), result().length());
        assertEquals(null, otp(19, "1593", "12345678"));
        String response = result();
        assertEquals(null, otp(19, "1593", "87654321"));
        assertNotEquals(response, result());
        assertEquals("The challenge is too short.", otp(19, "1593", "123456789"));
        assertEquals("The password is wrong. 2 tries left.", otp(19, "7351", ""));
        assertEquals("The password is wrong. 1 tries left.", flows.enter("2", "7351"));
        assertEquals("The password is wrong. 0 tries left.", flows.enter("2", "7351"));
        assertEquals("This activation is locked. Activate the app again.", flows.enter("2", "7351"));
    }

    /**
     * New activation on the list (Quit on home, 25) while the first's PIN is kept from its OTP: the
     * stand-in's second registration takes its own PIN and ends on home, both stored; the menu's
     * OTP for the first, chosen then (25), asks for the first's PIN, not the second's kept one.
     */
    @Test
    public void aSecondActivationTakesItsOwnPinWhileTheFirstsIsKept() throws Exception {
        start("Work");
        menu(19);
        assertEquals(null, flows.enter("2", "1593", "11", ""));
        flows.select(17);
        screen.setScreenId(1);
        flows.select(0);
        flows.select(25);
        assertEquals(null, flows.enter("7", "REG2", "6", "AUTH2", "5", "secret"));
        assertEquals(null, flows.enter("2", "8282", "14", "8282"));
        assertEquals(1, screen.getStep());
        assertEquals(2, StorageManager.getInstance().getState().getAccounts().size());
        menu(19);
        flows.select(300);
        assertEquals(19, screen.getStep());
        assertEquals(null, flows.enter("2", "1593", "11", ""));
        assertEquals(24, screen.getStep());
    }

    /** The OTP once the buffered PIN has expired: screen 19's PIN and challenge. */
    private String otp(int menu, String pin, String challenge) throws InterruptedException {
        flows.select(screen.getStep() == 24 ? 17 : 0); // OK on the OTP, Cancel on the PIN
        SecureBuffer.wipe();
        menu(menu);
        return flows.enter("2", pin, "11", challenge);
    }

    /** The home list's OTP (18): the shipped flags keep no response to send, so it offers Menu and OK, no Validate; Menu opens the menu (2). */
    @Test
    public void theOtpResultOffersOnlyWhatItsFlowServes() throws Exception {
        start("Work");
        flows.select(100);
        assertEquals(null, flows.enter("2", "1593"));
        assertEquals(18, screen.getStep());
        List<Integer> actions = new ArrayList<>();
        for (Object action : screen.shown.getActions()) {
            actions.add(((ActionItem) action).getId());
        }
        assertEquals(List.of(9, 17), actions);
        flows.select(9);
        assertEquals(2, screen.getStep());
    }

    /** Typed data fields (screen 6): an empty one shows its text; the right PIN shows the signature (18), other values give another. */
    @Test
    public void aSignatureOverTypedFieldsFollowsTheRightPin() throws Exception {
        start("Work");
        flows.select(101);
        assertEquals(6, screen.getStep());
        assertEquals("Data field 1 needs at least 4 characters.", flows.enter("100", "", "101", "5", "2", "1593"));
        assertEquals(null, flows.enter("100", "12345678", "101", "5", "2", "1593"));
        assertEquals(18, screen.getStep());
        String signature = result();
        assertEquals(8, signature.length());
        flows.select(17);
        flows.select(101);
        assertEquals(null, flows.enter("100", "12345678", "101", "6", "2", "1593"));
        assertNotEquals(signature, result());
    }

    /** Where the image asks for internal validation, ConfirmationMessageTask sends the signature and shows the bank's answer. */
    @Test
    public void aValidatedSignatureShowsTheBanksAnswer() throws Exception {
        flows.install("warn", "<securityFlags autoSubmit=\"true\"/>", "<securityFlags internalValidation=\"true\"/><send enabled=\"true\">"
                + "<request url=\"/confirm\" method=\"POST\">serialNumber=%_SerialNumber_%&amp;signature=%_OTP_%</request></send>");
        flows.server.endpoint("/confirm", (params, body) -> flows.server.fields(params, "xml", "MESSAGE", "Signed", "CONFIRMATIONCODE", body.replaceAll(".*signature=", "")));
        start("Work");
        flows.select(101);
        String shown = flows.enter("100", "12345678", "101", "5", "2", "1593");
        assertEquals("Signed\nConfirmation code: ", shown.substring(0, shown.length() - 8));
    }

    /** A signature kind that needs the risk level (optionalField: the event signature) runs the root check, which fails without the signed rules file. */
    @Test
    public void aSignatureNeedingTheRiskLevelEndsInTheRootCheck() throws Exception {
        flows.install("warn", "requiredField=\"true\"", "requiredField=\"true\" optionalField=\"true\"");
        start("Work");
        flows.select(101);
        // computeRiskLevel's generic branch leaves the code placeholder of its text unfilled
        assertEquals("An internal error occurred (code %_ErrorCode_%).", flows.enter("100", "12345678", "101", "5", "2", "1593"));
        assertEquals(6, screen.getStep());
    }

    /** Left idle on the data fields (6) past the customization's timeout, the step is cancelled (0): home (1). */
    @Test
    public void anIdleSignatureEndsAfterTheTimeout() throws Exception {
        flows.install("warn", "<idle timeout=\"300\"/>", "<idle timeout=\"1\"/>");
        start("Work");
        flows.select(101);
        assertEquals(6, screen.getStep());
        for (int i = 0; i < 100 && screen.getStep() == 6; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, screen.getStep());
    }

    /** Choose (25), rename (26: empty and taken names refused) and remove (27) an activation. */
    @Test
    public void activationsAreChosenRenamedAndRemoved() throws Exception {
        activate("Work", "Home");
        begin();
        assertEquals(List.of("Work", "Home"), rows());
        flows.select(301);
        assertEquals(1, screen.getStep());
        menu(26);
        flows.select(300);
        assertEquals(26, screen.getStep());
        assertEquals("Enter a name.", flows.enter("13", " "));
        assertEquals("Another activation already has this name.", flows.enter("13", "Home"));
        assertEquals(null, flows.enter("13", "Office"));
        menu(27);
        assertEquals(List.of("Office", "Home"), rows());
        flows.select(301);
        AbstractFlowManager.getInstance().handleEvent(17);
        assertEquals(1, StorageManager.getInstance().getState().getAccounts().size());
        menu(26);
        assertEquals(26, screen.getStep());
    }

    /** The server's time (menu 16) and the time set by hand (menu 15, screen 22) become the session delay. */
    @Test
    public void theTimeComesFromTheServerOrIsSetByHand() throws Exception {
        flows.server.endpoint("/time", (params, body) -> flows.server.fields(params, "kv", "SERVERTIME",
                Long.toString(System.currentTimeMillis() / 1000 + 600)));
        start("Work");
        menu(16);
        assertEquals(600, StorageManager.getInstance().getState().getTime(false), 1);
        menu(15);
        assertEquals(22, screen.getStep());
        screen.params.put(10, Long.toString(System.currentTimeMillis() - 3600_000));
        flows.select(17);
        assertEquals(-3600, StorageManager.getInstance().getState().getTime(false), 1);
    }

    /** A scanned first field (17): a QR code's DTF1, or its CHALLENGE before any DTF, fills it on screen 6; a typed field scanned too is refused. */
    @Test
    public void aSignatureTakesItsFieldFromAScan() throws Exception {
        flows.install("warn", "<dataField type=\"2\" min=\"4\"", "<dataField type=\"1\" min=\"4\"");
        start("Work");
        flows.select(101);
        assertEquals(17, screen.getStep());
        assertEquals("The scanned image is not valid.", flows.enter("12", qr("<DTF1>1234</DTF1><DTF2>5</DTF2>"), "15", "1"));
        assertEquals(null, flows.enter("12", qr("<DTF1>12345678</DTF1>")));
        assertEquals(6, screen.getStep());
        assertEquals("12345678", ((EditableField) screen.shown.getItems().get(0)).getValue());
        screen.setScreenId(17);
        assertEquals(null, flows.enter("12", qr("<DTF1>1234</DTF1><CHALLENGE>87654321</CHALLENGE>")));
        assertEquals("87654321", ((EditableField) screen.shown.getItems().get(0)).getValue());
        assertEquals(null, flows.enter("101", "5", "2", "1593"));
        assertEquals(18, screen.getStep());
    }

    /** A deep link to the signature (for its activation's serial: activations are listed) fills its data fields on screen 6; the PIN goes on to the engine. */
    @Test
    public void aDeepLinkFillsTheSignaturesFields() throws Exception {
        start("Work");
        AutoLaunchHandler.launch("obneza://sign?serialnumber=ABC1234567&dtf1=12345678&dtf2=5");
        assertEquals(6, screen.getStep());
        assertEquals("5", ((EditableField) screen.shown.getItems().get(1)).getValue());
        assertEquals(null, flows.enter("2", "1593"));
        assertEquals(18, screen.getStep());
    }

    /** Fields typed for a signature survive the reset at screen-off (SIGNATURE_BACKUP): the next start shows them again. */
    @Test
    public void aSignatureIsKeptAcrossAScreenOffReset() throws Exception {
        flows.install("warn", "geolocation=", "contextData=\"true\" geolocation=");
        start("Work");
        flows.select(101);
        assertEquals(6, screen.getStep());
        screen.params.put(100, "12345678");
        screen.params.put(101, "5");
        AbstractFlowManager.getInstance().resetState(true);
        AbstractFlowManager.getInstance().attachView(screen);
        screen.setScreenId(0);
        screen.shown = null;
        begin();
        assertEquals(6, screen.getStep());
        assertEquals("5", ((EditableField) screen.shown.getItems().get(1)).getValue());
    }

    static String qr(String fields) {
        return ByteUtils.toHex(("<QRCode>" + fields + "</QRCode>").getBytes(StandardCharsets.UTF_8));
    }

    /** A device whose fingerprint is enrolled and accepted. */
    static class Fingerprint extends FlowManagerTest.NoBiometrics {
        public boolean isAvailable() { return true; }
        public boolean isSupported() { return true; }
        public boolean isEnrolled() { return true; }
        public boolean isEnabled() { return true; }
        int answer; // 0 recognized, 3 "Use PIN"
        public Map.Entry authenticate(String p, int m, String r, String c, String f, boolean d) { return Map.entry(answer, "1593"); }
        public String getValue(String accountId) { return "1593"; }
        static void install() { instance = new Fingerprint(); }
    }

    /** The PIN-fallback dialog, answered with a PIN. */
    static class Fallback extends AbstractPinFallbackManager {
        String asked;
        public Map.Entry generateFallbackPin(String text, String cancel, String ok, int mode) { asked = text; return Map.entry(0, "7351"); }
        static Fallback install() { instance = new Fallback(); return (Fallback) instance; }
    }

    /** With biometrics on, menu 800 turns them off; then it offers them again, after the PIN (44), which goes to the engine. */
    @Test
    public void biometricsAreTurnedOffFromTheMenu() throws Exception {
        Fingerprint.install();
        flows.install("warn", "<configSource", "<counterSettings slotOneIndex=\"1\"/><configSource");
        activate("Work");
        ((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0)).setEnabled(true);
        StorageManager.getInstance().save();
        begin();
        menu(800);
        assertEquals("popup_biometricSensorDeactivation", screen.dialog.getPopupId());
        AbstractFlowManager.getInstance().handleEvent(17);
        assertEquals(false, ((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0)).isEnabled());
        menu(800);
        assertEquals("popup_biometricSensorActivation", screen.dialog.getPopupId());
        AbstractFlowManager.getInstance().handleEvent(17);
        assertEquals(44, screen.getStep());
        assertEquals(null, flows.enter("2", "1593"));
        assertEquals(true, ((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0)).isEnabled());
    }

    /**
     * The offer during the start (801): Cancel goes home and the next start asks no more. With
     * biometrics on, the OTP's "Use PIN" takes the PIN from the fallback dialog; a wrong one counts down.
     */
    @Test
    public void biometricsAreOfferedOnceAndFallBackToThePin() throws Exception {
        Fingerprint.install();
        flows.install("warn", "<configSource", "<counterSettings slotOneIndex=\"1\"/><configSource");
        start("Work");
        assertEquals("popup_biometricSensorActivation", screen.dialog.getPopupId());
        AbstractFlowManager.getInstance().handleEvent(0);
        assertEquals(1, screen.getStep());
        screen.dialog = null;
        ((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0)).setEnabled(true);
        begin();
        assertEquals(null, screen.dialog);
        ((Fingerprint) AbstractBiometricManager.getInstance()).answer = 3;
        Fallback fallback = Fallback.install();
        menu(19);
        assertEquals("Enter your PIN instead.", fallback.asked);
        assertEquals("The password is wrong. 2 tries left.", screen.error.getMessage());
    }

    /**
     * The PIN change from the menu (11, screen 3; the bank's token takes it over all activations):
     * the new PIN's rules, a wrong current PIN counts down, each error closed back to screen 3 with
     * the activations kept; afterwards the old PIN is refused and
     * the new one gives an OTP, and every activation takes the new PIN.
     */
    @Test
    public void aChangedPinReplacesTheOldOne() throws Exception {
        start("Work", "Home");
        String[][] cases = {{"1593", "25", "25", "The new password needs at least 4 characters."},
                {"1593", "2580", "2581", "The two passwords are not the same."}, {"7351", "2580", "2580", "The password is wrong. 2 tries left."},
                {"1593", "2580", "2580", null}};
        menu(11);
        for (String[] pins : cases) {
            assertEquals(pins[3], flows.enter("0", pins[0], "1", pins[1], "14", pins[2]));
            if (pins[3] != null) {
                AbstractFlowManager.getInstance().recoverFromError(); // the error closed, as the app does
                assertEquals(3, screen.getStep());
            }
        }
        assertEquals(2, screen.getStep());
        SecureBuffer.wipe();
        menu(19);
        flows.select(300); // Work, of the two listed
        assertEquals("The password is wrong. 2 tries left.", flows.enter("2", "1593", "11", ""));
        assertEquals(null, flows.enter("2", "2580"));
        assertEquals(24, screen.getStep());
        for (Object account : StorageManager.getInstance().getState().getAccounts()) {
            ActivationState activation = (ActivationState) account;
            assertEquals(0, ObnezaApi.generateResponseFromChars(activation.getPayload(), activation.getSignature(), "2580",
                    AbstractKeyManager.getInstance().getKeyForPolicy(activation)).getReturnCode());
        }
    }
}
