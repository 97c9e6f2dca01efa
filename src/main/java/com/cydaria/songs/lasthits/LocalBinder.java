package com.cydaria.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder of a service that runs in this process: it hands out the service itself. */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
