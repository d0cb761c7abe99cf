// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockSupport;

public interface BlockData extends Cloneable {
    Material getMaterial();
    /** True if this has the same material and every property set in data has the same value here. */
    boolean matches(BlockData data);
    boolean isFaceSturdy(BlockFace face, BlockSupport support);
    /** True if this block could stay at the position of block (it has the support it needs there). */
    boolean isSupported(Block block);
    /** A new, unplaced block state of this data (a container state for container blocks). */
    org.bukkit.block.BlockState createBlockState();
    BlockData clone();
}
