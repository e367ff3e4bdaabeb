/*
 * The service is held only weakly, so callers must check serviceRef.get() for null, since the
 * service may have been collected.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service's instance to the screens in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
