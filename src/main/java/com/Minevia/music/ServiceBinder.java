/*
 * Lets a bound client reach a service object in the same process through a typed binder.
 */
package com.Minevia.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services: the client takes the service itself from reference.
 * The reference is weak so a binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client must check it before
     * use.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
