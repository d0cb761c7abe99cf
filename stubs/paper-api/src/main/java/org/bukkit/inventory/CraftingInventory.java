// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

/** A crafting grid with its result slot. */
public interface CraftingInventory extends Inventory {
    /** The grid slots, row by row (null for empty ones). */
    ItemStack[] getMatrix();

    void setMatrix(ItemStack[] contents);

    ItemStack getResult();

    void setResult(ItemStack result);
}
