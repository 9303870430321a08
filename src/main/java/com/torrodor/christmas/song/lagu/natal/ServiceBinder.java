package com.torrodor.christmas.song.lagu.natal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: a bound client in the same process reads the service
 * itself from serviceRef. The reference is weak so a binder kept by the system does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
