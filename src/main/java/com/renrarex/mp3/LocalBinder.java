package com.renrarex.mp3;

import android.os.Binder;

/**
 * The binder a service hands to the clients bound to it in this app: it holds the service.
 */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
