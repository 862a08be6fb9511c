/*
 * Lets a bound client in the same process reach the service object. get() on the reference gives
 * the service, or null once it has been collected.
 */
package com.miletia.trainsound.trainhorn;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that both local services return from onBind. Clients read the service through
 * {@link #reference}; the reference is weak so a held binder does not keep a destroyed service.
 */
public class LocalBinder<T> extends Binder {

    final WeakReference<T> reference;

    public LocalBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
