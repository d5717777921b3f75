package com.gardelio.kendang.dangdutkoplo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they take the service from reference. The
 * reference is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
