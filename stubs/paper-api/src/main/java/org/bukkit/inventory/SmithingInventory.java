// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

/** A smithing table: template, equipment to upgrade, mineral, and the result. */
public interface SmithingInventory extends Inventory {
    ItemStack getInputEquipment();
}
