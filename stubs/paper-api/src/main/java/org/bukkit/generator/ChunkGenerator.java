// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.generator;

import java.util.Random;
import org.bukkit.Location;
import org.bukkit.World;

/** A world generator; each should* switch turns a vanilla generation step on (all off by default). */
public abstract class ChunkGenerator {
    /** Where players spawn in the world, or null to let the server choose. */
    public Location getFixedSpawnLocation(World world, Random random) { return null; }
    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateBedrock() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }
}
