package com.dalmevia.kds.core.base;

/**
 * A one-value callback.
 */
public interface ICallback<T> {

    void callback(T value);
}
