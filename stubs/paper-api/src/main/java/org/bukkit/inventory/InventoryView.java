// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

/** An open window: the block's or entity's inventory on top, the player's below. */
public interface InventoryView {
    Inventory getTopInventory();

    /** The stack held on the mouse cursor. */
    ItemStack getCursor();

    void setCursor(ItemStack item);
}
