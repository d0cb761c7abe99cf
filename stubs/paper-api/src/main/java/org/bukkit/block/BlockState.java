// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

/** A copy of a block's state; update writes it back to the world. */
public interface BlockState {
    Block getBlock();
    Location getLocation();
    org.bukkit.Material getType();
    BlockData getBlockData();
    boolean update(boolean force, boolean applyPhysics);
}
