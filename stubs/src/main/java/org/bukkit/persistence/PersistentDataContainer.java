// Stand-in for the Paper API (see README): typed values under namespaced keys, on items and entities.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Keeps values by key in insertion order. set ignores its type argument, so any non-null value is
 * stored, and the type matters only on reading: has(key, type) is false for a value of another
 * class.
 */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        if (value == null) throw new IllegalArgumentException("value cannot be null");
        values.put(key, value);
    }

    /** The value, or null when absent; a value stored as another type is an error, as on a server. */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag instance cannot store " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v);
    }

    public <T> T getOrDefault(NamespacedKey key, PersistentDataType<T> type, T def) {
        T v = get(key, type);
        return v == null ? def : v;
    }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) { return type.getComplexType().isInstance(values.get(key)); }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return values.keySet(); }
    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
