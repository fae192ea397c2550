package wsmr.music.ghanagospel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets the service go when it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service is collected, and clients must check for it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
