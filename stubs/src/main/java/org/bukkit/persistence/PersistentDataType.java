// Stand-in for the Paper API (see README): the value types a data container stores.
package org.bukkit.persistence;

/**
 * A final class with five types whose stored class is their own, unlike Paper's interface, which
 * has primitive types and more constants.
 */
public final class PersistentDataType<T> {
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<Integer> INTEGER = new PersistentDataType<>(Integer.class);
    public static final PersistentDataType<Long> LONG = new PersistentDataType<>(Long.class);
    public static final PersistentDataType<Double> DOUBLE = new PersistentDataType<>(Double.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) { this.type = type; }

    public Class<T> getComplexType() { return type; }
}
