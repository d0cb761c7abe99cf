// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry;

import net.kyori.adventure.key.Key;

/** A key of an entry in the registry named by registryKey(). */
public record TypedKey<T>(Key key, RegistryKey<T> registryKey) implements Key {
    public static <T> TypedKey<T> create(RegistryKey<T> registryKey, Key key) {
        return new TypedKey<>(Key.key(key.namespace(), key.value()), registryKey);
    }

    @Override public String namespace() { return key.namespace(); }
    @Override public String value() { return key.value(); }
    @Override public String asString() { return key.asString(); }
    @Override public String toString() { return registryKey + "/" + key.asString(); }
}
