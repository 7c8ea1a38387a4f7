/*
 * Binder interface for the IObjectWrapper descriptor, plus a stub base class whose wrap turns a
 * raw IBinder into an ObjectWrapper. The proxy and stub both hand that descriptor to their base
 * classes.
 */
package dynamic;

import android.os.IBinder;
import android.os.IInterface;

import app.adid.BinderProxyBase;
import app.adid.BinderBase;

public interface ObjectWrapper extends IInterface {

    abstract class ObjectWrapperStub extends BinderBase implements ObjectWrapper {

        /**
         * Passes the descriptor to BinderBase so that this binder answers queryLocalInterface for
         * it.
         */
        public ObjectWrapperStub() {
            super("com.google.android.gms.dynamic.IObjectWrapper");
        }

        // Returns the local implementation when the binder lives in this process, otherwise a proxy.
        public static ObjectWrapper wrap(IBinder iBinder) {
            // A null binder yields null rather than a proxy.
            if (iBinder == null)
                return null;
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return queryLocalInterface instanceof ObjectWrapper ?
                    (ObjectWrapper) queryLocalInterface : new ObjectWrapperProxy(iBinder);
        }

        public static final class ObjectWrapperProxy extends BinderProxyBase implements ObjectWrapper {
            ObjectWrapperProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.dynamic.IObjectWrapper");
            }
        }
    }
}
