// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.block.Block;

/** An inventory holder that is a block. */
public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
