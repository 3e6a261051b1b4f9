/*
 * The service is fixed at construction; AudioCacheService returns one of these from onBind, and
 * the test casts it to ServiceBinder<CacheOperations>.
 */
package com.melvetia.sultan_omani;

import android.os.Binder;

/**
 * A Binder that hands back the service it was made with, so a client in the same process can
 * call the service directly.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
