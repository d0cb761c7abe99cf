// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** An item of a block with a block entity (e.g. a shulker box): a copy of the state placing it gives. */
public interface BlockStateMeta extends ItemMeta {
    /** A new state for the item's block, with the stored contents and name. */
    BlockState getBlockState();

    /** Stores the contents and name of the state in the meta. */
    void setBlockState(BlockState state);
}
