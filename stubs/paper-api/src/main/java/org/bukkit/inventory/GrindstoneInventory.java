// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

/** A grindstone: its two input slots and the result. */
public interface GrindstoneInventory extends Inventory {
    ItemStack getUpperItem();

    ItemStack getLowerItem();
}
