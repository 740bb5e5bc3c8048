package com.valvaLin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; weak, so a binder kept by the system leaks no service. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
