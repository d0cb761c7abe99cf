// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** A frozen copy of a chunk's blocks; coordinates are chunk-relative x and z (0-15) and world y. */
public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);
    BlockData getBlockData(int x, int y, int z);
    /** True if the 16-high section (index counted from the world's bottom section) holds only air. */
    boolean isSectionEmpty(int section);
}
