package app.adid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Base of the local (stub) side of a binder interface; the proxy side is BinderProxyBase.
 */
public abstract class BinderBase extends Binder implements IInterface {

    protected BinderBase() {
    }

    /**
     * Registers this object as the local implementation of the descriptor, so that
     * queryLocalInterface finds it in this process.
     */
    protected BinderBase(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
