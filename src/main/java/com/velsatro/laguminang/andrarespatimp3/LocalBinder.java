/*
 * Lets same-process clients get a bound service object without holding it strongly; get() can
 * return null.
 */
package com.velsatro.laguminang.andrarespatimp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process. The reference is weak, so a binder kept
 * by the system does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
