package com.cyvevex.obneza.sdk.utils.notification.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Process;

import app.notifications.NotificationSettings;
import com.cyvevex.obneza.mobile.android.R;
import notifications.PushNotifications;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationIntentServiceTest {
    private static final String TAG = "com.cyvevex.obneza.sdk.utils.notification.client";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshSettings() {
        ReflectionHelpers.setStaticField(NotificationSettings.class, "instance", null);
    }

    /** Delivers a push message as the push host does: a MESSAGING_EVENT intent to the service. */
    private void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void opensTheMessageInTheAppWhileItIsInTheForeground() throws Exception {
        push("notificationId", "7", "title", "Payment", "subject", "Confirm 12 EUR", "vascoPayload", "0A1B",
                "amount", "12");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.cyvevex.obneza.mobile.android.views.activities.ObnezaActivity",
                app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        assertTrue(PushNotifications.isForegroundNotification(started));
        assertEquals("0A1B", PushNotifications.getPayload(started));
        assertEquals(Collections.singletonMap("amount", "12"), PushNotifications.getCustomAttributes(started));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void postsANotificationOnTheHighChannelForHeadsUpAndOnTheDefaultOneOtherwise() throws Exception {
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));

        push("notificationId", "1", "title", "Login", "subject", "Confirm the login", "vascoPayload", "01",
                "headsUp", "1", "priority", "2");
        push("notificationId", "2", "title", "Payment", "subject", "Confirm 12 EUR", "vascoPayload", "02",
                "priority", "2");
        push("notificationId", "3", "title", "Incomplete", "subject", "No payload");

        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        String channel = app.getPackageName();
        Notification headsUp = shadowOf(manager).getNotification(TAG, 1);
        assertEquals(channel + ".high", headsUp.getChannelId());
        assertEquals(2, headsUp.priority);
        assertEquals(R.drawable.ic_lock_circle_overlay, headsUp.getSmallIcon().getResId());
        assertEquals(Color.parseColor("#1A5FB4"), headsUp.color);
        Notification plain = shadowOf(manager).getNotification(TAG, 2);
        assertEquals(channel, plain.getChannelId());
        assertEquals(0, plain.priority);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(channel + ".high").getImportance());
        assertEquals("Transactions", manager.getNotificationChannel(channel).getName());

        Intent opened = shadowOf(plain.contentIntent).getSavedIntent();
        assertEquals("02", PushNotifications.getPayload(opened));
        assertFalse(PushNotifications.isForegroundNotification(opened));
    }
}
