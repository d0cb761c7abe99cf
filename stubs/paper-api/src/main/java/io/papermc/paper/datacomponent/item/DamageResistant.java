// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.registry.tag.TagKey;
import org.bukkit.damage.DamageType;

/** DAMAGE_RESISTANT: the item (and its dropped entity) ignores damage of the types in this tag. */
public interface DamageResistant {
    TagKey<DamageType> types();

    static DamageResistant damageResistant(TagKey<DamageType> types) {
        return new ResistantValue(java.util.Objects.requireNonNull(types));
    }
}

record ResistantValue(TagKey<DamageType> types) implements DamageResistant {}
