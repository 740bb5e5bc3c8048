package com.valvaLin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a client that binds in the same process the service itself. */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
