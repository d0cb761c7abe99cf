// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import java.util.regex.Pattern;
import net.kyori.adventure.key.Key;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+"), KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace, key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (key == null || !KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ':' + key; }

    /** Equal to any adventure key with the same namespace and value, with the same hash. */
    @Override public boolean equals(Object o) { return o instanceof Key k && namespace.equals(k.namespace()) && key.equals(k.value()); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + key.hashCode(); }
    @Override public String toString() { return asString(); }
}
