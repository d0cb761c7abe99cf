// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;

/**
 * Numbered slots of item stacks; the server implements it. Arrays and getItem give the stacks held (null for
 * an empty slot); setItem with null or an empty stack empties the slot.
 */
public interface Inventory {
    int getSize();

    /** The most items one slot holds (an item's own maximum may be lower). */
    int getMaxStackSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the stacks, filling similar stacks first, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    /** The slots that hold ordinary items (all slots except armour, off hand and crafting ones). */
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    /** The first empty slot, or -1. */
    int firstEmpty();

    boolean isEmpty();

    void clear();

    /** The players who have this inventory open. */
    List<HumanEntity> getViewers();
}
