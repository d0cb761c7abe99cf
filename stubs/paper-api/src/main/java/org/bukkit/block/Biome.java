// Stand-in for the Paper 1.21.11 API type of this name: only the members that AlexsMobsPaper calls.
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Biomes the plug-in names, plus those of the stand-in server's three flat worlds. */
public enum Biome implements Keyed {
    PLAINS, NETHER_WASTES, THE_END, MUSHROOM_FIELDS, CRIMSON_FOREST, WARPED_FOREST, CUSTOM;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
