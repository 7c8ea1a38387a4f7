package app.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import app.security.ConstantStrings;
import exceptions.EncryptionException;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EncryptionUtilsTest {
    private static final String SALT_A = "A".repeat(64);
    private static final String SALT_B = "B".repeat(64);

    private final Context context = RuntimeEnvironment.getApplication();

    private interface Binding {
        String of(String salt) throws EncryptionException;
    }

    @Before
    public void setUpDevice() {
        AndroidKeyStoreProvider.install();
        Settings.Secure.putString(context.getContentResolver(), ConstantStrings.instance.getSettingsKeyName(), "9774d56d682e549c");
    }

    private Binding request(boolean deviceId, boolean serial) {
        return salt -> {
            EncryptionRequest request = new EncryptionRequest(salt, context);
            request.setIncludeDeviceId(deviceId);
            request.setIncludeSerial(serial);
            return EncryptionUtils.generate(request);
        };
    }

    private static int code(ThrowingRunnable call) {
        return assertThrows(EncryptionException.class, call).getReturnCode();
    }

    @Test
    public void oneSaltGivesOneValueAndTwoSaltsTwo() throws Exception {
        Binding[] bindings = {request(true, false), request(false, true), request(true, true),
                salt -> EncryptionUtils.generateForDevice(salt, context)};
        for (Binding binding : bindings) {
            String value = binding.of(SALT_A);
            assertEquals(64, value.length());
            assertEquals(value, binding.of(SALT_A));
            assertNotEquals(value, binding.of(SALT_B));
        }
    }

    @Test
    public void emptyAndShortSaltsAreRefused() {
        assertEquals(-4403, code(() -> request(true, false).of("")));
        assertEquals(-4404, code(() -> request(false, true).of(SALT_A.substring(1))));
        assertEquals(-4404, code(() -> EncryptionUtils.generateForDevice(SALT_A.substring(1), context)));
    }

    @Test
    public void strongBoxThatCannotMakeTheKeyKeepsItsCode() {
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.strongbox_keystore", true);
        assertEquals(-4416, code(() -> EncryptionUtils.generateForDevice(SALT_A, context)));
    }
}
