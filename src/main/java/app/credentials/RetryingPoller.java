/*
 * Registers for push notifications on a new thread whenever the base manager asks for a refresh,
 * and forwards each success message to sendNotifications. On error the callback sleeps, doubles
 * the delay and registers again with itself, so attempts go on until one succeeds.
 */
package app.credentials;

import android.content.Context;

import errors.ObnezaException;
import com.cyvevex.dp4mobile.common.managers.NotificationManager2;
import notifications.PushNotifications;

public class RetryingPoller extends NotificationManager2 {

    /**
     * Starts at 500 ms and doubles after each failure (500, 1000, 2000 and so on). It is never
     * reset, so later refresh calls continue from the last value.
     */
    private int retryDelay = 500;
    private final Context context;

    public RetryingPoller(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        instance = new RetryingPoller(context);
    }

    @Override
    protected void refresh() {
        final PushNotifications.Callback callback = new PushNotifications.Callback() {

            @Override
            public void onSuccess(String msg) {
                sendNotifications(msg);
            }

            @Override
            public void onError(ObnezaException dpEx) {
                try {
                    // Sleeps on whichever thread delivers onError; an interruption skips the
                    // doubling, but registration is still retried.
                    Thread.sleep((long) RetryingPoller.this.retryDelay);
                    RetryingPoller.this.retryDelay *= 2;
                } catch (InterruptedException e) {
                }
                PushNotifications.registerForPush(RetryingPoller.this.context, this);
            }
        };
        new Thread() {
            @Override
            public void run() {
                PushNotifications.registerForPush(RetryingPoller.this.context, callback);
            }
        }.start();
    }
}
