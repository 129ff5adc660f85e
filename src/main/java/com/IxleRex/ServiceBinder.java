package com.IxleRex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services; the bound client reads the service from
 * serviceReference. The reference is weak so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public ServiceBinder( S service )
	{
		serviceReference = new WeakReference<S>( service );
	}
}
