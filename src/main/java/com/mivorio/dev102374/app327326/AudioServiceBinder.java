package com.mivorio.dev102374.app327326;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services: a bound screen reads the service through
 * {@link #serviceReference}. The reference is weak, so it can answer null once the service is gone.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
