/*
 * Registers for push and reads notification intents. registerForPush checks the context, internet
 * capability, notification permission on API 33+, NotificationSettings setup and Play services. It
 * then requests a Firebase token and reports the PayloadBuilder-encoded token, or an error code,
 * through Callback. The intent readers throw -5454 for a null intent and -5455 for a missing
 * extra.
 */
package notifications;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import app.permissions.ContextHelper;

import com.google.firebase.messaging.FirebaseMessaging;

import errors.ObnezaException;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.GoogleApiAvailability;

import app.notifications.NotificationSettings;

import com.google.android.gms.tasks.Task;

public abstract class PushNotifications {

    /**
     * Receives the result of registerForPush, either the encoded token or an ObnezaException
     * carrying a code.
     */
    public interface Callback {
        void onSuccess(String payload);

        void onError(ObnezaException exception);
    }

    // Capability 12 is NET_CAPABILITY_INTERNET.
    private static Boolean hasInternetCapability(ConnectivityManager connectivityManager) {
        Network activeNetwork = connectivityManager.getActiveNetwork();
        // Reports FALSE when there is no active network; otherwise it checks the active network's
        // capabilities.
        return activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork).hasCapability(12) : Boolean.FALSE;
    }

    /**
     * A failed task gives -5460 and a null token gives -5461. An encoding failure, such as an
     * empty token giving -5453, is passed on as a new exception with the same code.
     */
    private static void handleTokenResult(final Callback callback, Task<String> entries) {
        if (entries.isSuccessful()) {
            String token;
            try {
                token = (String) entries.getResult();
            } catch (NullPointerException nullPointerException) {
                callback.onError(new ObnezaException(-5461));
                return;
            }
            PayloadBuilder payloadBuilder = new PayloadBuilder();
            payloadBuilder.setData(token);

            try {
                callback.onSuccess(payloadBuilder.encode());
            } catch (ObnezaException exception) {
                callback.onError(new ObnezaException(exception.getErrorCode()));
            }
        } else {
            callback.onError(new ObnezaException(-5460));
        }
    }

    private static boolean isServiceAvailable(Context context) {
        // Zero is ConnectionResult.SUCCESS.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    private static boolean isNetworkAvailable(Context context) {
        // "connectivity" is Context.CONNECTIVITY_SERVICE; a missing service counts as no network.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        return connectivityManager == null ? false : hasInternetCapability(connectivityManager);
    }

    public static Map getCustomAttributes(Intent intent) throws ObnezaException {
        if (intent == null) {
            throw new ObnezaException(-5454);
        }
        // The extra must hold a HashMap; any other type makes the cast throw ClassCastException.
        HashMap customAttributes = (HashMap) intent.getSerializableExtra("com.cyvevex.obneza.sdk.utils.notification.CUSTOM_ATTRIBUTES");
        if (customAttributes == null) {
            throw new ObnezaException(-5455);
        }
        return customAttributes;
    }

    public static boolean isForegroundNotification(Intent intent) {
        return intent.getBooleanExtra("com.cyvevex.obneza.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
    }

    /**
     * Any ObnezaException from getPayload, such as a null intent or missing extra, means false;
     * anything else is wrapped as -5450.
     */
    public static boolean hasPayload(Intent intent) throws ObnezaException {
        try {
            getPayload(intent);
            return true;
        } catch (ObnezaException e) {
            return false;
        } catch (Exception e) {
            throw new ObnezaException(-5450, e);
        }
    }

    public static String getPayload(Intent intent) throws ObnezaException {
        if (intent == null) {
            throw new ObnezaException(-5454);
        }
        // Returns the extra unchanged; an empty string counts as present.
        String stringExtra = intent.getStringExtra("com.cyvevex.obneza.sdk.utils.notification.VASCO_PAYLOAD");
        if (stringExtra == null) {
            throw new ObnezaException(-5455);
        }
        return stringExtra;
    }

    public static void registerForPush(Context context, Callback callback) {
        // The callback must be non-null, since every branch calls it.
        if (context == null) {
            callback.onError(new ObnezaException(-5457));
        } else if (!isNetworkAvailable(context)) {
            callback.onError(new ObnezaException(-5456));
        } else if (Build.VERSION.SDK_INT < 33 || ContextHelper.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != -1) {
            try {
                // Runs before the Play services check; an ObnezaException it throws reaches the
                // callback unchanged.
                NotificationSettings.initialize(context);
                if (!isServiceAvailable(context)) {
                    callback.onError(new ObnezaException(-5458));
                    return;
                }
                try {
                    // The listener runs when the token task completes, so results arrive
                    // asynchronously.
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> { handleTokenResult(callback, task);});
                } catch (Exception e) {
                    // A synchronous failure to start the request uses -5460, the same code as a
                    // failed token task.
                    callback.onError(new ObnezaException(-5460, e));
                }
            } catch (ObnezaException exception) {
                callback.onError(exception);
            }
        } else {
            // On API 33+ a denied notification permission gives -5467.
            callback.onError(new ObnezaException(-5467));
        }
    }
}
