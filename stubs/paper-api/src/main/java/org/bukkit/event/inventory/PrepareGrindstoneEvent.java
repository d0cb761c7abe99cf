// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.ItemStack;

public class PrepareGrindstoneEvent extends Event {
    private final GrindstoneInventory inventory;
    private ItemStack result;

    /** result is what the block offers (null for nothing). */
    public PrepareGrindstoneEvent(GrindstoneInventory inventory, ItemStack result) {
        this.inventory = inventory;
        this.result = result;
    }

    public GrindstoneInventory getInventory() {
        return inventory;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
