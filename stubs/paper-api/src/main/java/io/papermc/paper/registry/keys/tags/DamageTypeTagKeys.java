// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry.keys.tags;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.tag.TagKey;
import org.bukkit.damage.DamageType;

/** Keys of damage type tags. */
public final class DamageTypeTagKeys {
    public static final TagKey<DamageType> IS_FIRE = TagKey.create(RegistryKey.DAMAGE_TYPE, "is_fire");

    private DamageTypeTagKeys() {}
}
