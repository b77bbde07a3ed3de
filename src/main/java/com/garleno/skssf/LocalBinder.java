/*
 * The WeakReference lets the service be collected even while a client still holds the binder;
 * get() then returns null, so clients need to check for it.
 */
package com.garleno.skssf;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: the bound client gets the service itself
 * through serviceRef.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
