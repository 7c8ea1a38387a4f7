package R;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.wakelock.ConnectionTracker;
import collections2.IntObjectMap;

/**
 * One binding to the messaging service. Requests wait in queue until the service is connected,
 * then in pending, by id, until their reply or their timeout. States: 0 new, 1 binding,
 * 2 connected, 3 unbound once idle, 4 failed; in states 3 and 4 it takes no more requests.
 * Failure codes: 0 no connection, 1 binding timed out, 2 send failed or disconnected, 3 no reply.
 */
final class ProtocolInfo implements ServiceConnection {
    final MessengerIpcClient env;
    final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::onReply));
    final Queue<Request> queue = new ArrayDeque<>();
    final IntObjectMap pending = new IntObjectMap();
    MessengerClient serviceClient;
    int state;

    ProtocolInfo(MessengerIpcClient env) {
        this.env = env;
    }

    /**
     * Returns false when this connection is finished or failed, so that the caller opens another.
     */
    synchronized boolean send(Request request) {
        switch (state) {
            case 0:
                queue.add(request);
                state = 1;
                Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms");
                if (!ConnectionTracker.getInstance().bind(env.context, intent, this, Context.BIND_AUTO_CREATE)) {
                    fail(0, "Unable to bind to service");
                } else {
                    env.scheduler.schedule(this::onBindTimeout, 30, TimeUnit.SECONDS);
                }
                return true;
            case 1:
                queue.add(request);
                return true;
            case 2:
                queue.add(request);
                processQueue();
                return true;
            default:
                return false;
        }
    }

    private boolean onReply(Message message) {
        Request request;
        synchronized (this) {
            request = (Request) pending.get(message.arg1);
            if (request == null) {
                Log.w("MessengerIpcClient", "Received response for unknown request: " + message.arg1);
                return true;
            }
            pending.remove(message.arg1);
            finish();
        }
        request.handleResponse(message.getData());
        return true;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        env.scheduler.execute(new ServiceConnectedTask(this, binder));
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        env.scheduler.execute(new ServiceDisconnectedTask(this));
    }

    synchronized void processQueue() {
        env.scheduler.execute(new RequestSender(this));
    }

    /**
     * Unbinds once connected with nothing queued or pending.
     */
    synchronized void finish() {
        if (state == 2 && queue.isEmpty() && pending.size() == 0) {
            state = 3;
            ConnectionTracker.getInstance().unbind(env.context, this);
        }
    }

    /**
     * Fails every queued and pending request with the code and message, once.
     */
    synchronized void fail(int code, String message) {
        if (state == 1 || state == 2) {
            ConnectionTracker.getInstance().unbind(env.context, this);
            IpcException error = new IpcException(code, message);
            for (Request request : queue) {
                request.fail(error);
            }
            queue.clear();
            for (int i = 0; i < pending.size(); i++) {
                ((Request) pending.valueAt(i)).fail(error);
            }
            pending.clear();
        }
        state = 4;
    }

    synchronized void onTimeout(int id) {
        Request request = (Request) pending.get(id);
        if (request != null) {
            Log.w("MessengerIpcClient", "Timing out request: " + id);
            pending.remove(id);
            request.fail(new IpcException(3, "Timed out waiting for response"));
            finish();
        }
    }

    private synchronized void onBindTimeout() {
        if (state == 1) {
            fail(1, "Timed out while binding");
        }
    }
}
