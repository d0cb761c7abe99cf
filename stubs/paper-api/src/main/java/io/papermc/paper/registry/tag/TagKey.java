// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.RegistryKey;
import net.kyori.adventure.key.Key;

/** Names a tag (a named set of entries) of the registry named by registryKey(). */
public record TagKey<T>(RegistryKey<T> registryKey, Key key) implements net.kyori.adventure.key.Keyed {
    public static <T> TagKey<T> create(RegistryKey<T> registryKey, Key key) {
        return new TagKey<>(registryKey, Key.key(key.namespace(), key.value()));
    }

    public static <T> TagKey<T> create(RegistryKey<T> registryKey, String key) {
        return create(registryKey, Key.key(key));
    }

    @Override public String toString() { return "#" + key.asString() + " (" + registryKey + ")"; }
}
