// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

/** An anvil: the item to work on, the item added to it, and the result. */
public interface AnvilInventory extends Inventory {
    ItemStack getFirstItem();

    ItemStack getSecondItem();
}
