package org.brarimex.foundation3.core.utils;

/**
 * A mutable reference, for passing an object out of a callee.
 */
public class ObjectHolder<T> {
    /**
     * Null until setObject is called.
     */
    private T object;

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }
}
