// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.registry.keys.tags;

import io.papermc.paper.registry.RegistryKey;
import io.papermc.paper.registry.tag.TagKey;
import org.bukkit.block.Biome;

/** Keys of biome tags. */
public final class BiomeTagKeys {
    public static final TagKey<Biome> IS_NETHER = TagKey.create(RegistryKey.BIOME, "is_nether");

    private BiomeTagKeys() {}
}
