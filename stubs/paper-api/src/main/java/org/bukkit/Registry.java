// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import io.papermc.paper.registry.tag.TagKey;
import net.kyori.adventure.key.Key;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;

/** Server registry of values of type T by key, with its tags. */
public interface Registry<T> {
    Registry<Enchantment> ENCHANTMENT = Bukkit.getRegistry(Enchantment.class);
    Registry<DamageType> DAMAGE_TYPE = Bukkit.getRegistry(DamageType.class);

    /** The value at key, or null if there is none. */
    T get(Key key);
    /** The value at key; throws NoSuchElementException if there is none. */
    T getOrThrow(Key key);
    boolean hasTag(TagKey<T> key);
    /** The tag; throws NoSuchElementException if the registry has no such tag. */
    io.papermc.paper.registry.tag.Tag<T> getTag(TagKey<T> key);
}
