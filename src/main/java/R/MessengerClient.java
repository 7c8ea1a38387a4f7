package R;

import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The service's side of the connection: a Messenger over the binder the service handed back.
 */
final class MessengerClient {
    private final Messenger messenger;

    /**
     * A binder that is not a Messenger's is refused with RemoteException.
     */
    MessengerClient(IBinder binder) throws RemoteException {
        String descriptor = binder.getInterfaceDescriptor();
        if (!"android.os.IMessenger".equals(descriptor)) {
            throw new RemoteException("Invalid interface descriptor: " + descriptor);
        }
        this.messenger = new Messenger(binder);
    }

    void send(Message message) throws RemoteException {
        messenger.send(message);
    }
}
