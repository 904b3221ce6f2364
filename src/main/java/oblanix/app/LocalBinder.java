package oblanix.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: clients in this process take the service
 * from it. The reference is weak so that a client holding the binder does not keep a destroyed
 * service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // get() returns null once the service has been collected, so clients must check for null.
        serviceReference = new WeakReference<>(service);
    }
}
