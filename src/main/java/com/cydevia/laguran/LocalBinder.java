package com.cydevia.laguran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process, so they can call the bound service directly. The
 * service is held weakly, so a client that keeps the binder does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // Callers must check get() for null, since the service may be destroyed while the binder
        // is still held.
        serviceRef = new WeakReference<>(service);
    }
}
