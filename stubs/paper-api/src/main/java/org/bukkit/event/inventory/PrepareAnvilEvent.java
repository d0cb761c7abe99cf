// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends Event {
    private final AnvilView view;
    private final AnvilInventory inventory;
    private ItemStack result;

    /** inventory is the anvil's inventory shown in view; result is what the anvil offers (null for nothing). */
    public PrepareAnvilEvent(AnvilView view, AnvilInventory inventory, ItemStack result) {
        this.view = view;
        this.inventory = inventory;
        this.result = result;
    }

    public AnvilView getView() {
        return view;
    }

    public AnvilInventory getInventory() {
        return inventory;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
