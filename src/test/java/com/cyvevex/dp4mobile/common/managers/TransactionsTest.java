package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.activation.PostdUtil;
import app.activation.AbstractKeyManager;
import app.credentials.HttpTransport;
import app.session.ActivationState;
import app.task.UpdateCheckTask;
import bank.BankServer;
import bank.SecureChannel;
import com.cyvevex.obneza.mobile.android.views.activities.ObnezaActivity;
import com.cyvevex.obneza.sdk.obfuscated.ByteUtils;
import com.cyvevex.obneza.sdk.obfuscated.OtpView;
import com.cyvevex.obneza.sdk.obfuscated.SessionFactory;
import com.cyvevex.obneza.sdk.obfuscated.TokenFixture;
import keystore.AndroidKeyStoreProvider;
import obneza.SecureChannelTest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * TDS transactions of the stand-in server, with a token activated on the device and the app opened
 * on its transactions (a notification for the transactions item).
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    static final String SERIAL = SecureChannelTest.SERIAL;
    private BankServer server;
    private ObnezaActivity activity;
    private ActivityController<ObnezaActivity> controller;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidKeyStoreProvider.install();
        AppStartTest.grantPermissions();
        server = new BankServer(0).start();
        install();
        HttpTransport.install();
        FlowManagerTest.NoBiometrics.install();
        PushRegistrationTest.device();
        PushRegistrationTest.storeActivatedToken();
        pushed("00" + SERIAL + "0001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The shipped customization on the stand-in server, with these replacements. */
    private void install(String... replacements) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String xml = new String(app.getAssets().open("xml/en.xml").readAllBytes(), StandardCharsets.UTF_8)
                .replace("127.0.0.1:18765", "127.0.0.1:" + server.getPort());
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        CustomizationManagerTest.install(xml);
    }

    /** Runs the main looper and the tasks a while; gives the screen id, its visible texts and an open dialog's. */
    String run() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder out = new StringBuilder().append(activity.getStep());
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), out.append(" dialog"));
        }
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) {
            out.append('|').append(((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Clicks the button (or the row) with this text. */
    private static boolean tap(View v, String label) {
        if (v instanceof TextView && v.isShown() && label.contentEquals(((TextView) v).getText())) {
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    private static EditText field(View v) {
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    /** The scanner, opened by the step, reads this text. */
    private String scan(String text) throws InterruptedException {
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.restart();
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("output_result", text).putExtra("output_code_type", 1));
        controller.resume().windowFocusChanged(true);
        return run();
    }

    private static String tampered(String message) {
        return message.substring(0, message.length() - 1) + (message.endsWith("0") ? "1" : "0");
    }

    /** From the home screen, the bank's messages (item 3) with the scanner reading this text. */
    private String messages(String scanned) throws InterruptedException {
        if (activity.getStep() != 1) {
            select(0);
        }
        // A step that ends stays the flow manager's current step (FlowBase.generateIdentifier
        // hands it its view), so the home's events would go to it: attached as the activity's start does.
        AbstractFlowManager.getInstance().attachView(activity);
        assertTrue(select(503).startsWith("38|"));
        return scan(scanned);
    }

    /** The transactions opened from home, else from a notification for them: the PIN signs the list request. */
    private String fetch() throws InterruptedException {
        pushed("00" + SERIAL + "0001");
        field(activity.getWindow().getDecorView()).setText("1593");
        tap(activity.getWindow().getDecorView(), "OK");
        return run();
    }

    private String select(int event) throws InterruptedException {
        AbstractFlowManager.getInstance().handleStepResult(event);
        return run();
    }

    /**
     * The PIN signs the list request with the engine's OTP; a transaction signed with the PIN is
     * confirmed by the server (its confirmation code shown); a rejected one leaves the list.
     */
    @Test
    public void aFetchedTransactionIsSignedAndARejectedOneLeavesTheList() throws Exception {
        server.addTransaction(SERIAL, "TX1", "Rent", "DE12345", "750.00");
        server.addTransaction(SERIAL, "TX2", "Car", "DE99999", "12.50");
        assertEquals("13|Pending transactions|TX1|TX2|Back", fetch());
        assertEquals("8|TX2|Car|1|DE99999|2|12.50|Sign|Reject|Back", select(201));
        assertEquals("13|Pending transactions|TX1|Back", select(31));
        assertEquals("8|TX1|Rent|1|DE12345|2|750.00|Sign|Reject|Back", select(200));
        assertTrue(select(17).endsWith(" dialog|Confirmation code: CTX1|OK"));
    }

    /** An empty list, a single secure-channel transaction (opened at once) and one with a bad MAC. */
    @Test
    public void theListIsCheckedBeforeItShows() throws Exception {
        assertTrue(fetch().endsWith(" dialog|There are no transactions to sign."));
        install("returnCodeRequired=\"true\"", "returnCodeRequired=\"true\" secureChannelMessages=\"true\"");
        String body = "530088" + ByteUtils.toHex("PAY&SUM=5".getBytes(StandardCharsets.UTF_8));
        String message = SecureChannel.message(SERIAL, 3, body, SecureChannelTest.TOKEN_KEY);
        server.addMessage(SERIAL, "TX3", "Pay", message);
        assertEquals("8|TX3|Pay|Sign|Reject|Back", fetch());
        server.addMessage(SERIAL, "TX4", "Pay", tampered(message));
        assertTrue(fetch().endsWith(" dialog|The signature of the transaction message is not valid."));
    }

    /** The bank's copy of this device's token, with which the server checks validations. */
    private void bankCopy() throws Exception {
        String deviceKey = AbstractKeyManager.getInstance().getKeyForPolicy((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0));
        server.setToken(SERIAL, SecureChannel.copy(SessionFactory.toStaticVector(TokenFixture.channelToken()), SERIAL,
                SecureChannelTest.DERIVATION, SecureChannelTest.OTP_KEY, SecureChannelTest.TOKEN_KEY, deviceKey), deviceKey);
    }

    /**
     * A scanned message for this token opens under its key and shows; its PIN validates it, which
     * the server checks and confirms (a bank that asks for signatures runs the root check first);
     * one for another serial or with a bad MAC is refused.
     */
    @Test
    public void aScannedMessageIsValidatedOnlyForItsToken() throws Exception {
        bankCopy();
        String body = "5300A8" + ByteUtils.toHex("PAY&SUM=5".getBytes(StandardCharsets.UTF_8));
        String message = SecureChannel.message(SERIAL, 3, body, SecureChannelTest.TOKEN_KEY);
        server.addMessage(SERIAL, "TX7", "Pay", message);
        assertEquals("39|Messages from the bank|Messages from the bank|SUM|5|PIN||OK|Cancel", messages(message));
        field(activity.getWindow().getDecorView()).setText("1593");
        tap(activity.getWindow().getDecorView(), "OK");
        assertTrue(run().endsWith(" dialog|Confirmation code: CTX7"));
        install("<credentialItem id=\"channel\"", "<credentialItem id=\"channel\" secureChannel=\"true\"");
        messages(message);
        field(activity.getWindow().getDecorView()).setText("1593");
        tap(activity.getWindow().getDecorView(), "OK");
        assertTrue(run().endsWith(" dialog|An internal error occurred (code %_ErrorCode_%)."));
        String other = SecureChannel.message("ABC7654321", 3, body, SecureChannelTest.TOKEN_KEY);
        assertTrue(messages(other).endsWith(" dialog|The transaction is meant for another activation."));
        assertTrue(messages(tampered(message)).endsWith(" dialog|The signature of the transaction message is not valid."));
    }

    /**
     * Transactions that ask for POSTD (a post-dial string in their requests): the IVR settings an
     * answer of the server carries are kept, and with IVR off the list request goes without it.
     */
    @Test
    public void theServersIvrSettingsShapeTheListRequest() throws Exception {
        install("=%_OTP_%", "=%_OTP_%;postd=pp");
        ReflectionHelpers.setStaticField(PostdUtil.class, "postdChecked", false);
        server.endpoint("/update", (params, body) -> new BankServer.Answer(BankServer.contentType("xml"), "<?xml version=\"1.0\"?>"
                + "<DP4Mobile retCode=\"0\" updateApplication=\"no\"><IVRParameters postd=\",\" pause=\",\" enabled=\"false\"/></DP4Mobile>"));
        List<String> sent = new CopyOnWriteArrayList<>();
        server.endpoint("/transactions/end", (params, body) -> {
            sent.add(params.toString());
            return server.fields(params, "xml");
        });
        // The update check the start runs, whose answer's IVR settings are kept; then the list.
        new UpdateCheckTask(activity).start(UpdateCheckTask.class.getName(), "", "CheckUpdateMessage");
        run();
        assertTrue(fetch().endsWith(" dialog|There are no transactions to sign."));
        assertTrue(sent.toString(), sent.toString().matches("\\[\\{serialNumber=" + SERIAL + ", otp=[0-9]{6}}]"));
    }

    /**
     * A message by push, its detail from the server: validated with the PIN, the server checks the
     * signature with its copy of the token and confirms it; rejecting takes no PIN and removes it
     * there, so the same push then finds no detail.
     */
    @Test
    public void aPushedMessageIsValidatedOrRejectedOnTheServer() throws Exception {
        bankCopy();
        server.setTokenKey(SERIAL, SecureChannelTest.TOKEN_KEY);
        for (String id : new String[] {"TX5", "TX6", "TX7"}) {
            String index = id.equals("TX7") ? "four" : "4";
            String transaction = ByteUtils.toHex(("0;1;" + id + ";" + index + ";0;bank").getBytes(StandardCharsets.UTF_8));
            server.addMessage(SERIAL, id, "Pay", SecureChannel.message(SERIAL, 3, transaction, SecureChannelTest.TOKEN_KEY));
        }
        String push = SecureChannel.message(SERIAL, 3, ByteUtils.toHex("1;03;TX5".getBytes(StandardCharsets.UTF_8)), SecureChannelTest.TOKEN_KEY);
        assertEquals("46|Messages from the bank|Validate|Reject|Back", pushed(push));
        assertEquals("47|Messages from the bank|PIN||OK|Cancel", select(30));
        field(activity.getWindow().getDecorView()).setText("1593");
        tap(activity.getWindow().getDecorView(), "OK");
        assertTrue(run().endsWith(" dialog|Confirmation code: CTX5"));
        push = SecureChannel.message(SERIAL, 3, ByteUtils.toHex("1;03;TX6".getBytes(StandardCharsets.UTF_8)), SecureChannelTest.TOKEN_KEY);
        assertEquals("46|Messages from the bank|Validate|Reject|Back", pushed(push));
        assertTrue(select(31).startsWith("1|Obneza|"));
        assertTrue(pushed(push).endsWith(" dialog|The validation failed (code 2)."));
        // A message whose application index is not a number is refused as not valid.
        push = SecureChannel.message(SERIAL, 3, ByteUtils.toHex("1;03;TX7".getBytes(StandardCharsets.UTF_8)), SecureChannelTest.TOKEN_KEY);
        assertTrue(pushed(push).endsWith(" dialog|The transaction message is not valid."));
    }

    /** The app opened from a tapped notification with this payload. */
    private String pushed(String payload) throws InterruptedException {
        controller = Robolectric.buildActivity(ObnezaActivity.class, new Intent(RuntimeEnvironment.getApplication(), ObnezaActivity.class)
                .putExtra("com.cyvevex.obneza.sdk.utils.notification.VASCO_PAYLOAD", payload)).setup();
        activity = controller.get();
        return run();
    }

    /**
     * A deactivation message names the instance (the static vector's sequence number): one for
     * another is refused; for this one the app asks, and once confirmed the activation is gone and
     * a new one starts.
     */
    @Test
    public void aDeactivationMessageRemovesItsInstance() throws Exception {
        List<?> accounts = StorageManager.getInstance().getState().getAccounts();
        accounts.clear();
        OtpView instance = TokenFixture.channelToken();
        instance.state.sessionCounter = 1;
        PushRegistrationTest.storeActivatedToken(instance);
        String other = SecureChannel.message(SERIAL, 2, "0002", SecureChannelTest.TOKEN_KEY);
        assertTrue(messages(other).endsWith(" dialog|The deactivation message is meant for another device."));
        String message = SecureChannel.message(SERIAL, 2, "0001", SecureChannelTest.TOKEN_KEY);
        assertTrue(messages(message).endsWith(" dialog|Remove this activation as the bank asks?|OK|Cancel"));
        Object removed = accounts.get(0);
        AbstractFlowManager.getInstance().handleEvent(17);
        assertTrue(run().startsWith("10|Activation|"));
        assertFalse(accounts.contains(removed));
    }

    /**
     * A deep link from another app: its callbacks must lie in the customization's allowed URLs; the
     * result goes back to one through ACTION_VIEW (here the error code 2: the shipped
     * customization is multi-account, where the app-to-app channel is refused).
     */
    @Test
    public void anotherAppsRequestIsAnsweredOnlyAtAnAllowedCallback() throws Exception {
        String message = SecureChannel.message(SERIAL, 3, "530088", SecureChannelTest.TOKEN_KEY);
        String allowed = URLEncoder.encode("http://127.0.0.1:" + server.getPort() + "/return", "UTF-8");
        for (String success : new String[] {URLEncoder.encode("http://127.0.0.1:9/other", "UTF-8"), allowed}) {
            Uri link = Uri.parse("obneza://app2app_secure_channel?x-success=" + success + "&x-error=" + allowed
                    + "&x-cancel=" + allowed + "&secure_message=" + message);
            controller = Robolectric.buildActivity(ObnezaActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
            activity = controller.get();
            String shown = run();
            Intent callback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (success != allowed) {
                assertEquals("0 dialog|The request of the other app could not be handled.", shown);
                assertEquals(null, callback);
            } else {
                assertEquals(Intent.ACTION_VIEW, callback.getAction());
                assertEquals("http://127.0.0.1:" + server.getPort() + "/return?ErrorCode=2", callback.getDataString());
            }
        }
    }
}
