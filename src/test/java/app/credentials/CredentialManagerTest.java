package app.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import app.activation.AbstractBiometricManager;
import com.cyvevex.obneza.mobile.android.core.DPMobileApplication;
import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CredentialManagerTest {
    private Activity activity;
    private ShadowFingerprintManager sensor;
    private AbstractBiometricManager manager;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DPMobileApplication.setCurrentActivity(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        CredentialManager.install(activity.getApplication());
        manager = AbstractBiometricManager.getInstance();
    }

    /** Runs authenticate on its own thread, as the flows do, and answers with the sensor. */
    private Map.Entry authenticate(Runnable sensorAnswer) throws Exception {
        FutureTask<Map.Entry> call = new FutureTask<>(() -> manager.authenticate("Unlock", 0, "Cancel", "Not recognised", "PIN", true));
        Thread thread = new Thread(call);
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < 1000 && !call.isDone() && ShadowBiometricPrompt.getCurrentPrompt() == null; i++) {
            Thread.sleep(5);
        }
        sensorAnswer.run();
        shadowOf(Looper.getMainLooper()).idle();
        return call.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void fingerprintAnswersGiveTheCodesTheFlowsRead() throws Exception {
        assertEquals(new SimpleEntry<>(0, null), authenticate(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
        assertEquals(new SimpleEntry<>(3, null), authenticate(ShadowBiometricPrompt::failCurrentSessionOnce));
        assertEquals(new SimpleEntry<>(2, null), authenticate(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "")));
        assertEquals(new SimpleEntry<>(1, "Too many attempts"),
                authenticate(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")));
    }

    @Test
    public void refusedStartEndsTheWaitWithAnError() throws Exception {
        DPMobileApplication.setCurrentActivity(null);
        assertEquals(new SimpleEntry<>(1, null), authenticate(() -> { }));
    }

    @Test
    public void withoutSensorNothingIsOffered() throws Exception {
        sensor.setIsHardwareDetected(false);
        assertFalse(manager.isEnabled());
        assertFalse(manager.isSupported());
        assertFalse(manager.isAvailable());
        assertEquals(new SimpleEntry<>(1, null), authenticate(() -> { }));
    }

    @Test
    public void storeKeyNeedsTheWhiteBoxTablesThatDoNotShip() {
        manager.setValue("1234", "account1");
        assertNull(manager.getValue("account1"));
    }
}
