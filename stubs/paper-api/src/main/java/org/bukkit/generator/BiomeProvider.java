// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.generator;

import org.bukkit.World;
import org.bukkit.block.Biome;

/** Gives the generated biome at a position of a world. */
public abstract class BiomeProvider {
    public abstract Biome getBiome(World world, int x, int y, int z);
}
