package com.welverio.syakirdaulay;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind, handing the bound caller the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
