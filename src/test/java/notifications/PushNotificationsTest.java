package notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.notifications.NotificationSettings;
import com.google.firebase.messaging.FirebaseMessaging;
import errors.ObnezaException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static final class Result implements PushNotifications.Callback {
        String payload;
        int code;

        @Override
        public void onSuccess(String payload) {
            this.payload = payload;
        }

        @Override
        public void onError(ObnezaException exception) {
            code = exception.getErrorCode();
        }
    }

    @Before
    public void freshSettings() {
        ReflectionHelpers.setStaticField(NotificationSettings.class, "instance", null);
    }

    private static Result register(Context context) {
        Result result = new Result();
        PushNotifications.registerForPush(context, result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void withInternet() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** The app seen through assets holding only a notification properties file with this text. */
    private Context withNotificationProperties(String text) throws Exception {
        File apk = File.createTempFile("assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/dorsadex-notifications.properties"));
            zip.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void registrationHandsOverThePushTokenAsAHexPayload() {
        withInternet();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        StringBuilder expected = new StringBuilder("0100000101").append(String.format("02%04X", token.length()));
        for (char c : token.toCharArray()) {
            expected.append(String.format("%02X", (int) c));
        }

        assertEquals(expected.toString(), register(app).payload);
    }

    @Test
    public void registrationFailsWithTheCodeOfWhatIsMissing() throws Exception {
        assertEquals(-5456, register(app).code);
        withInternet();
        assertEquals(-5467, register(app).code);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(-5462, register(withNotificationProperties("notificationIconName=ic_lock_circle_overlay.png")).code);
    }
}
