package app.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FingerprintAuthTest {
    private final List<String> reports = new ArrayList<>();
    private final AuthCallback callback = new AuthCallback() {
        public void onAuthenticationSucceeded() { reports.add("succeeded"); }
        public void onAuthenticationCancelled() { reports.add("cancelled"); }
        public void onAuthenticationError(int code, String message) { reports.add("error " + code + " " + message); }
        public void onAuthenticationHelp(int code, String message) { reports.add("help " + code + " " + message); }
        public void onAuthenticationFailed() { reports.add("failed"); }
    };
    private Activity activity;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    @After
    public void tearDown() {
        FingerprintAuth.cancelAuthentication();
    }

    private FingerprintDialog dialog() throws FingerprintException {
        return new FingerprintDialog.FingerprintDialogBuilder(activity).setTitle("Unlock").build();
    }

    private List<String> authenticateThen(Runnable sensorAnswer) throws Exception {
        FingerprintAuth.authenticate(callback, activity, dialog());
        sensorAnswer.run();
        shadowOf(Looper.getMainLooper()).idle();
        return reports;
    }

    @Test
    public void promptReportsTheSensorsAnswerOnce() throws Exception {
        assertEquals(List.of("succeeded"), authenticateThen(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
        reports.clear();
        assertEquals(List.of("failed"), authenticateThen(ShadowBiometricPrompt::failCurrentSessionOnce));
        reports.clear();
        assertEquals(List.of("error 7 Too many attempts"),
                authenticateThen(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")));
        reports.clear();
        assertEquals(List.of("cancelled"), authenticateThen(() -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "")));
    }

    @Test
    public void cancelReportsOnceAndFreesTheSensor() throws Exception {
        FingerprintAuth.authenticate(callback, activity, dialog());
        assertEquals(-5209, assertThrows(FingerprintException.class,
                () -> FingerprintAuth.authenticate(callback, activity, dialog())).getErrorCode());
        FingerprintAuth.cancelAuthentication();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancelled"), reports);
        assertEquals(List.of("cancelled", "succeeded"), authenticateThen(ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully));
    }

    private int refusal(Activity context, AuthCallback listener, FingerprintDialog config) {
        return assertThrows(FingerprintException.class,
                () -> FingerprintAuth.authenticate(listener, context, config)).getErrorCode();
    }

    @Test
    public void refusalsCarryTheirCodes() throws Exception {
        assertEquals(-5205, refusal(null, null, dialog()));
        assertEquals(-5206, refusal(activity, null, dialog()));
        assertEquals(-5204, refusal(activity, callback, null));
        sensor.setHasEnrolledFingerprints(false);
        assertEquals(-5207, refusal(activity, callback, dialog()));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertEquals(-5208, refusal(activity, callback, dialog()));
        assertEquals(-5203, assertThrows(FingerprintException.class,
                () -> new FingerprintDialog.FingerprintDialogBuilder(activity).setTitle("")).getErrorCode());
    }

    @Test
    public void deviceWithoutSensorHasNoFingerprints() {
        sensor.setIsHardwareDetected(false);
        assertFalse(FingerprintAuth.hasFingerprintHardware(activity));
        assertFalse(FingerprintAuth.hasEnrolledFingerprints(activity));
    }
}
