// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry.set;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import java.util.Collection;
import java.util.List;

/** Factories for registry sets. */
public final class RegistrySet {
    private RegistrySet() {}

    @SafeVarargs
    public static <T> RegistryKeySet<T> keySet(RegistryKey<T> registryKey, TypedKey<T>... keys) {
        return keySet(registryKey, List.of(keys));
    }

    public static <T> RegistryKeySet<T> keySet(RegistryKey<T> registryKey, Iterable<? extends TypedKey<T>> keys) {
        var list = new java.util.ArrayList<TypedKey<T>>();
        for (var key : keys) {
            if (!key.registryKey().equals(registryKey)) throw new IllegalArgumentException(key + " is not a key of " + registryKey);
            if (!list.contains(key)) list.add(key);
        }
        return new KeySet<>(registryKey, List.copyOf(list));
    }

    private record KeySet<T>(RegistryKey<T> registryKey, Collection<TypedKey<T>> values) implements RegistryKeySet<T> {}
}
