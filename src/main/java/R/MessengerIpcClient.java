package R;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.ScheduledExecutorService;

import app.thread.NamedThreadFactory;
import concurrent.ExecutorProvider;
import concurrent.StatusCodes;

/**
 * Sends requests to the messaging service and hands back the task their reply completes. One
 * connection serves them until it has gone idle or failed; the next request then opens a new one.
 */
public final class MessengerIpcClient {
    private static MessengerIpcClient instance;

    final Context context;
    final ScheduledExecutorService scheduler;
    private ProtocolInfo connection = new ProtocolInfo(this);
    private int nextId = 1;

    MessengerIpcClient(Context context, ScheduledExecutorService scheduler) {
        this.context = context.getApplicationContext();
        this.scheduler = scheduler;
    }

    public static synchronized MessengerIpcClient getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerIpcClient(context, ExecutorProvider.getFactory()
                .newScheduledExecutor(1, new NamedThreadFactory("MessengerIpcClient"), StatusCodes.FIRST));
        }
        return instance;
    }

    /**
     * The task fails with IpcException when the service cannot be reached or does not answer.
     */
    public synchronized Task<Object> sendRequest(int what, Bundle data) {
        Request request = new BundleRequest(nextId++, what, data);
        if (!connection.send(request)) {
            connection = new ProtocolInfo(this);
            connection.send(request);
        }
        return request.result.getTask();
    }
}
