// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry.tag;

import io.papermc.paper.registry.set.RegistryKeySet;

/** A tag of a registry, as the server resolves it: its key and the entries it holds. */
public interface Tag<T> extends RegistryKeySet<T> {
    TagKey<T> tagKey();
}
