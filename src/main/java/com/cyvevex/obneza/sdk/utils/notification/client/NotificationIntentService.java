/*
 * Receives Firebase Cloud Messaging data messages, turns their key/value data into a
 * NotificationMessage, and then either opens an ACTION_VIEW activity at once or posts a system
 * notification that opens it when tapped. onMessageReceived pops the known keys off the data map,
 * so whatever is left travels on as custom attributes. deliverNotification then picks the
 * direct-launch path or the notification path. The notification path creates channels on Android O
 * and later, picks the channel and priority from the heads-up flag, and posts under a fixed tag
 * with the message's numeric id. The MIME type, icons, colour and channel texts come from
 * NotificationSettings each time they are used.
 */
package com.cyvevex.obneza.sdk.utils.notification.client;

import security.certs.NotificationChannelFactory;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import errors.ObnezaException;

import core.NotificationMessage;
import app.notifications.NotificationSettings;
import app.notifications.NotificationUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NotificationIntentService extends FirebaseMessagingService {
    /**
     * Log tag for the warnings written when deliverNotification catches an ObnezaException.
     */
    public static final String TAG = "com.cyvevex.obneza.sdk.utils.notification.client.NotificationIntentService";

    /**
     * The id is resolved before the required fields are checked, so a message with no title,
     * subject or payload is dropped without any output.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // popValue removes each recognised key from this map, so the copy taken for the message
        // below holds only the keys not read here.
        Map<String, String> data = remoteMessage.getData();

        String notificationId = popValue(data, "notificationId");
        String title = popValue(data, "title");
        String subject = popValue(data, "subject");
        String payload = popValue(data, "vascoPayload");
        // Heads-up is on only when the value is exactly "1"; a missing key gives null and so
        // false.
        boolean headsup = "1".equals(popValue(data, "headsUp"));
        int priority = NotificationUtils.parsePriority(popValue(data, "priority"));


        int iNotificationId;

        if (NotificationUtils.isEmpty(notificationId)) {
            iNotificationId = (generateNotificationId());
        } else {
            // A value that is not a decimal int makes parseInt throw NumberFormatException, and
            // nothing in this method catches it.
            iNotificationId = (Integer.parseInt(notificationId));
            // A sent -1 is treated like a missing id and replaced by a random one.
            if (iNotificationId == -1) {
                iNotificationId  = generateNotificationId();
            }
        }

        if (title != null && subject != null && payload != null) {
            // For example, data holding title, subject, the payload key and an extra key orderRef
            // leaves only orderRef in the attributes map passed here.
            NotificationMessage notificationMessage = new NotificationMessage(iNotificationId, title, subject, payload, getPackageName(), headsup, priority, new HashMap<>(data));
            deliverNotification(getBaseContext(), notificationMessage);
        }
    }

    /**
     * Returns the value for attribute, or null when absent, and deletes the key, so each known key
     * is read once and kept out of the custom attributes.
     */
    private String popValue(Map<String, String> map, String attribute) {
        String value = map.get(attribute);
        map.remove(attribute);
        return value;
    }

    /**
     * Any ObnezaException from the settings or from building the notification is logged and
     * swallowed, so nothing further is delivered for that message.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    private void deliverNotification(Context context, NotificationMessage notificationMessage) {
        try {
            String type = NotificationSettings.getInstance(context).getMimeType();
            Intent intent = new Intent();
            intent.setType(type);
            intent.putExtra("com.cyvevex.obneza.sdk.utils.notification.VASCO_PAYLOAD", notificationMessage.getPayload());
            // Casting to HashMap makes putExtra take its Serializable overload.
            intent.putExtra("com.cyvevex.obneza.sdk.utils.notification.CUSTOM_ATTRIBUTES", (HashMap) notificationMessage.getCustomAttributes());
            intent.setAction(Intent.ACTION_VIEW);

            // A direct launch needs both the open-in-foreground setting and this process being
            // foreground or visible; in every other case the user has to tap a notification.
            if (NotificationSettings.getInstance(context).isOpenInForeground() && isAppInForeground()) {
                // A service is not an activity context, so starting an activity from here needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Records which path was taken, so the receiving activity can tell a direct launch
                // from a tapped notification.
                intent.putExtra("com.cyvevex.obneza.sdk.utils.notification.FOREGROUND_NOTIFICATION", true);
                startActivity(intent);
            } else {
                intent.putExtra("com.cyvevex.obneza.sdk.utils.notification.FOREGROUND_NOTIFICATION", false);
                Notification notification = buildNotification(intent, context, notificationMessage);
                showNotification(context, notificationMessage.getNotificationId(), notification);
            }
        } catch (ObnezaException e) {
            Log.w(TAG, "NotificationSDKClientException caught with error code:" + e.getErrorCode());
            // The cause's message is logged as well only for error code -5450.
            if (e.getErrorCode() == -5450) {
                Throwable cause = e.getCause();
                if (cause != null)
                    Log.w(TAG, cause.getMessage());
            }
        }
    }

    /**
     * Fills a fresh RunningAppProcessInfo for this process; both foreground and visible importance
     * count as in the foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);

        return (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    /**
     * Tag plus id identify the posted notification, so a later message with the same id replaces
     * it instead of adding a second one.
     */
    private void showNotification(Context context, int notificationId, Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify("com.cyvevex.obneza.sdk.utils.notification.client", notificationId, notification);
    }

    /**
     * On O and later, both a default channel and a ".high" channel are ensured on every call, and
     * heads-up messages use the high one; for example, channel "abc" also gets "abc.high". Before
     * O there are no channels, and the context-only builder is used.
     */
    private Notification buildNotification(Intent intent, Context context, NotificationMessage notificationMessage)
            throws ObnezaException {
        NotificationCompat.Builder builder;
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String importantChannelId = notificationMessage.getChannelId() + ".high";
            ensureNotificationChannel(context, notificationMessage.getChannelId(), NotificationManager.IMPORTANCE_DEFAULT);
            ensureNotificationChannel(context, importantChannelId, NotificationManager.IMPORTANCE_HIGH);

            builder = new NotificationCompat.Builder(context, notificationMessage.isHeadsUp() ?
                    importantChannelId : notificationMessage.getChannelId());
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // DEFAULT_ALL sets sound, vibration and lights; the setSound call below then overrides the
        // sound with the default notification tone.
        builder.setDefaults(Notification.DEFAULT_ALL);
        if (notificationMessage.isHeadsUp())
            builder.setPriority(notificationMessage.getPriority()); // heads-up notifications use the message priority
        else
            builder.setPriority(0);

        builder.setSmallIcon(getNotificationIcon(context))
                .setContentTitle(notificationMessage.getTitle())
                .setSound(alarmSound)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage.getSubject()))
                .setContentText(notificationMessage.getSubject())
                .setColor(NotificationSettings.getInstance(context).getIconBackgroundColorLollipop())
                .setAutoCancel(true);

        // Using the notification id as the request code keeps the PendingIntents of different
        // notifications apart; otherwise intents that differ only in extras would match, and
        // FLAG_UPDATE_CURRENT would overwrite one notification's payload with another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationMessage.getNotificationId(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * Prefers the Lollipop icon resource; 0, meaning no resource set, falls back to getIconResId.
     */
    private int getNotificationIcon(Context context) throws ObnezaException {
        int notificationIcon = NotificationSettings.getInstance(context).getIconResIdLollipop();
        if (notificationIcon == 0) {
            notificationIcon = NotificationSettings.getInstance(context).getIconResId();
        }
        return notificationIcon;
    }

    /**
     * Creates the channel only when it does not exist; an existing channel is left as it is, so
     * later changes to the channel name or description settings are not applied to it.
     */
    private void ensureNotificationChannel(Context context, String channelId, int importance) throws ObnezaException {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

        if (notificationChannel == null) {
            notificationChannel = NotificationChannelFactory.create(channelId,
                    NotificationSettings.getInstance(context).getChannelName(), importance);

            notificationChannel.setDescription(NotificationSettings.getInstance(context).getChannelDescription());
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The int cast keeps the low 32 bits of the random UUID's high long, so the id can be negative
     * and is not checked against ids already shown.
     */
    private int generateNotificationId(){
        return (int) UUID.randomUUID().getMostSignificantBits();
    }
}
