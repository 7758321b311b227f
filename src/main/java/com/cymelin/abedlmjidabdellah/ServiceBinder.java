package com.cymelin.abedlmjidabdellah;

import android.os.Binder;

/**
 * The binder a local service hands its clients: it gives back the service itself.
 */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
