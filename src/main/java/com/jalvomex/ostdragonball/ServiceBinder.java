/*
 * A Binder that gives a bound caller a weak reference to the service object.
 */
package com.jalvomex.ostdragonball;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound caller the service itself. The reference is weak, so a binder kept after the
 * service is gone yields null.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
