package R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessengerIpcClientTest {
    private static final Intent SERVICE =
            new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
    private final MessengerIpcClient client = new MessengerIpcClient(app, scheduler);
    private int received;

    @After
    public void stopScheduler() {
        scheduler.shutdownNow();
    }

    /** A service that echoes how each request arrived, unless told to stay silent. */
    private void serve(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                SERVICE, new ComponentName("com.google.android.gms", "Service"), binder);
    }

    private IBinder echoService(boolean answer) {
        return new Messenger(new Handler(Looper.getMainLooper(), request -> {
            received++;
            Bundle sent = request.getData();
            Bundle reply = new Bundle();
            if (!sent.getBundle("data").getBoolean("bare")) {
                Bundle echo = new Bundle(sent.getBundle("data"));
                echo.putInt("what", request.what);
                echo.putBoolean("oneWay", sent.getBoolean("oneWay", true));
                echo.putString("pkg", sent.getString("pkg"));
                reply.putBundle("data", echo);
            }
            Message message = Message.obtain();
            message.arg1 = request.arg1;
            message.setData(reply);
            try {
                if (answer) {
                    request.replyTo.send(message);
                }
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
            return true;
        })).getBinder();
    }

    private Task<Object> send(Bundle data) {
        return client.sendRequest(7, data);
    }

    private void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Bundle bundle(String key, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(key, value);
        return bundle;
    }

    @Test
    public void repliesCompleteRequestsAndAnIdleConnectionIsReopened() throws Exception {
        serve(echoService(true));
        Task<Object> first = send(bundle("x", true));
        runUntil(first::isComplete);
        Bundle result = (Bundle) first.getResult();
        assertTrue(result.getBoolean("x"));
        assertEquals(1, result.getInt("what"));
        assertEquals(false, result.getBoolean("oneWay", true));
        assertEquals(app.getPackageName(), result.getString("pkg"));
        runUntil(() -> shadowOf(app).getUnboundServiceConnections().size() == 1);

        Task<Object> second = send(bundle("bare", true));
        runUntil(second::isComplete);
        assertSame(Bundle.EMPTY, second.getResult());
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size()
                + shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void unansweredRequestFailsWhenItsTimerFires() throws Exception {
        serve(echoService(false));
        Task<Object> task = send(new Bundle());
        runUntil(() -> received == 1);
        for (Runnable timer : scheduler.getQueue().toArray(new Runnable[0])) {
            scheduler.remove(timer);
            timer.run();
        }
        runUntil(task::isComplete);
        assertEquals("Timed out waiting for response", task.getException().getMessage());
    }

    @Test
    public void failedOrLostConnectionFailsItsRequests() throws Exception {
        serve(new Binder());
        Task<Object> refused = send(new Bundle());
        runUntil(refused::isComplete);
        assertTrue(refused.getException() instanceof IpcException);
        assertEquals("Invalid interface descriptor: null", refused.getException().getMessage());

        serve(echoService(false));
        Task<Object> lost = send(new Bundle());
        runUntil(() -> received == 1);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        runUntil(lost::isComplete);
        assertEquals("Service disconnected", lost.getException().getMessage());
    }
}
