package com.Solleren.NehaKakkarJukebox;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's own services return from onBind; a client in the same process takes
 * the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
