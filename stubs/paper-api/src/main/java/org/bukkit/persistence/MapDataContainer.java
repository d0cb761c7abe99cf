// Stand-in helper (not a Paper API type): a plain map-backed PersistentDataContainer for the stand-in server and item meta.
package org.bukkit.persistence;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;

/**
 * Holds primitive values (boxed numbers, strings, byte/int arrays, nested containers) by key.
 * Arrays and nested containers are copied on the way in and out, as the real server does by
 * storing them in NBT.
 */
public class MapDataContainer implements PersistentDataContainer {
    private static final PersistentDataAdapterContext CONTEXT = MapDataContainer::new;
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public MapDataContainer() { }

    /** A deep copy of another container. */
    public MapDataContainer(MapDataContainer other) { other.values.forEach((k, v) -> values.put(k, copy(v))); }

    private static Object copy(Object value) {
        if (value instanceof byte[] b) return b.clone();
        if (value instanceof int[] i) return i.clone();
        // A nested container of any other PersistentDataContainer class falls through and is
        // stored and returned by reference here, so later changes to it show in this container,
        // unlike the server, which writes nested containers into NBT.
        if (value instanceof MapDataContainer c) return new MapDataContainer(c);
        return value;
    }

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        P primitive = type.toPrimitive(value, CONTEXT);
        if (!type.getPrimitiveType().isInstance(primitive)) throw new IllegalArgumentException("Not a " + type.getPrimitiveType().getSimpleName() + ": " + primitive);
        values.put(key, copy(primitive));
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) return null;
        if (!type.getPrimitiveType().isInstance(raw))
            throw new IllegalArgumentException("The value at " + key + " is a " + raw.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        C value = type.fromPrimitive(type.getPrimitiveType().cast(copy(raw)), CONTEXT);
        if (value == null) throw new IllegalArgumentException("The type could not read the value at " + key);
        return value;
    }

    @Override public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public Set<NamespacedKey> getKeys() { return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(values.keySet())); }
    @Override public boolean isEmpty() { return values.isEmpty(); }
    @Override public PersistentDataAdapterContext getAdapterContext() { return CONTEXT; }

    /** Read-only view of the stored primitive values, for the stand-in server's own saving. */
    public Map<NamespacedKey, Object> asMap() { return Collections.unmodifiableMap(values); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof MapDataContainer other) || other.values.size() != values.size()) return false;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet())
            if (!Objects.deepEquals(e.getValue(), other.values.get(e.getKey()))) return false;
        return true;
    }

    @Override public int hashCode() {
        int h = 0;
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object v = e.getValue();
            h += e.getKey().hashCode() ^ (v instanceof byte[] b ? Arrays.hashCode(b) : v instanceof int[] i ? Arrays.hashCode(i) : v.hashCode());
        }
        return h;
    }

    @Override public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((k, v) -> out.append(out.length() > 1 ? ", " : "").append(k).append('=')
                .append(v instanceof byte[] b ? Arrays.toString(b) : v instanceof int[] i ? Arrays.toString(i) : v));
        return out.append('}').toString();
    }
}
