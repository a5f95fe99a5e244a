package com.lorralio.sariswas;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to local clients; it holds a reference to the bound service. */
public class ServiceBinder<S> extends Binder
{
	final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		// Weak, so a held binder does not keep its service from being collected.
		serviceRef = new WeakReference<>(service);
	}
}
