/*
 * Wraps a service in a Binder for binding inside the process. Clients cast the IBinder they are
 * handed and call service.get(), checking it for null.
 */
package com.torlavel.dennycaknan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. Bound clients read the
 * service through the weak reference, so a binder kept by a client does not keep a destroyed
 * service in memory; get() can therefore return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
