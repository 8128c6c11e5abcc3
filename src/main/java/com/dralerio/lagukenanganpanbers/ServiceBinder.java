/*
 * Holds no strong reference, so the binder does not keep the service alive; serviceReference.get()
 * returns null once the service is collected.
 */
package com.dralerio.lagukenanganpanbers;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client: it holds a weak reference to the service that made it.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
