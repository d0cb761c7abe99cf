// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public interface Chunk {
    World getWorld();
    int getX();
    int getZ();
    boolean isLoaded();
    /** The block at chunk-relative x and z (0-15) and world y. */
    Block getBlock(int x, int y, int z);
    boolean contains(BlockData data);
    Collection<BlockState> getTileEntities(Predicate<? super Block> filter, boolean useSnapshot);
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTemperature, boolean includeLightData);
    PersistentDataContainer getPersistentDataContainer();
}
