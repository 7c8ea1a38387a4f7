package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.credentials.HttpTransport;
import app.credentials.PlatformSettings;
import bank.BankServer;
import com.cyvevex.obneza.mobile.android.R;
import com.cyvevex.obneza.mobile.android.views.activities.ObnezaActivity;
import keystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app as it starts: the application from the manifest installs the managers, ObnezaActivity
 * shows what the flow manager hands it. The key, device-id and biometric managers, which need
 * hidden material or hardware, are the stand-ins of the flow manager's tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private BankServer server;
    private ObnezaActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        grantPermissions();
        // As in FlowManagerTest: root detection only warns (no signed root list ships), single-device activation
        server = new BankServer(0).start();
        String xml = new String(app.getAssets().open("xml/en.xml").readAllBytes(), StandardCharsets.UTF_8);
        CustomizationManagerTest.install(xml.replace("rootPolicy=\"block\"", "rootPolicy=\"warn\"")
                .replace("<serverConfig legacyFormat=\"true\">", "<serverConfig legacyFormat=\"true\" multiAccount=\"true\">")
                .replace("127.0.0.1:18765", "127.0.0.1:" + server.getPort()));
        HttpTransport.install();
        StorageManagerTest.device();
        FlowManagerTest.NoBiometrics.install();
        PlatformSettings.install();
    }

    /** The permissions the app asks for at its start, given. */
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the screen with this id shows (the flow's tasks talk to the server). */
    private void waitFor(int step) throws InterruptedException {
        until(() -> activity.getStep() == step);
        assertEquals(step, activity.getStep());
    }

    /** Runs the main looper until this holds (at most ten seconds). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Taps the view showing this text (or the row holding it). */
    private void tap(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    return;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tap(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    private static String text(String id) throws Exception {
        return CustomizationManager.getActiveCustomization().getTexts().getMessage(id).getText();
    }

    @Test
    public void aFreshInstallShowsTheWelcomeThenTheActivation() throws Exception {
        activity = Robolectric.buildActivity(ObnezaActivity.class).setup().get();
        waitFor(5);
        String screen = texts(activity.findViewById(R.id.screen_content));
        assertTrue(screen, screen.contains(text("WelcomeTitle")));
        assertTrue(screen, screen.contains("End-user licence agreement"));

        tap(activity.findViewById(R.id.screen_content), text("Next"));
        waitFor(10);
    }

    /**
     * With a stored account, Next leads to the list of activations (25), the account chosen to the
     * home menu (1) of the customization's items; its help item opens its text (42), Back returns.
     */
    @Test
    public void aStoredAccountShowsTheHomeMenuWhoseHelpItemOpensItsText() throws Exception {
        FlowManagerTest.storeAccounts("Work");
        activity = Robolectric.buildActivity(ObnezaActivity.class).setup().get();
        waitFor(5);
        tap(activity.findViewById(R.id.screen_content), text("Next"));
        waitFor(25);
        tap(activity.findViewById(R.id.screen_content), "Work");
        waitFor(1);
        String screen = texts(activity.findViewById(R.id.screen_content));
        for (String item : new String[] {"One-time password", "Sign a transfer", "Pending transactions", "Messages from the bank", "Help"}) {
            assertTrue(screen, screen.contains(item));
        }
        tap(activity.findViewById(R.id.screen_content), "Help");
        waitFor(42);
        screen = texts(activity.findViewById(R.id.screen_content));
        assertTrue(screen, screen.contains("Choose an operation to get a one-time password or a signature."));
        activity.onBackPressed();
        waitFor(1);
    }

    /** An update the server offers is asked first (45); OK opens the customization's download address. */
    @Test
    public void anOfferedUpdateOpensTheDownload() throws Exception {
        server.setUpdate("optional");
        activity = Robolectric.buildActivity(ObnezaActivity.class).setup().get();
        waitFor(45);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available.", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        shadowOf(dialog).clickOnItem(0);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/download", download.getDataString());
    }

    @Test
    public void quitOnTheWelcomeEndsTheApp() throws Exception {
        activity = Robolectric.buildActivity(ObnezaActivity.class).setup().get();
        waitFor(5);
        tap(activity.findViewById(R.id.screen_content), text("Quit"));
        until(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
