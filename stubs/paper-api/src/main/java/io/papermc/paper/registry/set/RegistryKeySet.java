// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry.set;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import java.util.Collection;

/** A set of keys of one registry. */
public interface RegistryKeySet<T> {
    RegistryKey<T> registryKey();

    Collection<TypedKey<T>> values();

    default boolean contains(TypedKey<T> key) {
        return values().contains(key);
    }
}
