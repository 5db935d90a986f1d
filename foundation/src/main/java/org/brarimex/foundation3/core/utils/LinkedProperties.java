/*
 * Keeps a LinkedHashSet of keys next to the Properties table, so keys() and keySet() list the keys
 * in the order they were first put. put, remove and clear update the set and the table together.
 */
package org.brarimex.foundation3.core.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep their keys in insertion order (the order of a loaded file).
 */
public class LinkedProperties extends Properties {
    private static final long serialVersionUID = 1L;

    private final Set<Object> orderedKeys = new LinkedHashSet<>();

    @Override
    public synchronized Object put(Object key, Object value) {
        // Putting a key that is already present leaves its place in the order unchanged.
        orderedKeys.add(key);
        return super.put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
        orderedKeys.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        orderedKeys.clear();
        super.clear();
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        // The copy keeps a later put or remove from disturbing an enumeration in progress.
        return Collections.enumeration(new LinkedHashSet<>(orderedKeys));
    }

    @Override
    public Set<Object> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(orderedKeys));
    }
}
