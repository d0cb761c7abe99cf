// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.tag;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.TypedKey;
import io.papermc.paper.registry.tag.TagKey;
import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.damage.DamageType;

/** Damage type tags; their entries are those of the server's damage type registry. */
public final class DamageTypeTags {
    public static final Tag<DamageType> BYPASSES_INVULNERABILITY = new RegistryTag("bypasses_invulnerability");

    private DamageTypeTags() {}

    private record RegistryTag(NamespacedKey getKey) implements Tag<DamageType> {
        RegistryTag(String path) {
            this(NamespacedKey.minecraft(path));
        }

        private io.papermc.paper.registry.tag.Tag<DamageType> entries() {
            return RegistryAccess.registryAccess().getRegistry(RegistryKey.DAMAGE_TYPE).getTag(TagKey.create(RegistryKey.DAMAGE_TYPE, getKey));
        }

        @Override public boolean isTagged(DamageType type) {
            return entries().contains(TypedKey.create(RegistryKey.DAMAGE_TYPE, type.getKey()));
        }

        /**
         * Builds a new mutable set from the registry on each call, whereas Bukkit's Tag.getValues
         * returns an immutable set.
         */
        @Override public Set<DamageType> getValues() {
            var registry = RegistryAccess.registryAccess().getRegistry(RegistryKey.DAMAGE_TYPE);
            var values = new LinkedHashSet<DamageType>();
            for (TypedKey<DamageType> key : entries().values()) values.add(registry.getOrThrow(key));
            return values;
        }
    }
}
