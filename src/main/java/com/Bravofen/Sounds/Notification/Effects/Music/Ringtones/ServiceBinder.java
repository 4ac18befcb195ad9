/*
 * Wraps a service in a Binder that reaches it only through a WeakReference.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands its clients: it gives them the service itself. The
 * reference is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * get() returns null once the service has been garbage-collected, so every client must check
     * for null before using it.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
