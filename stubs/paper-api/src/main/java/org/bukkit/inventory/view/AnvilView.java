// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    /** How many repair items the anvil takes from the second slot. */
    void setRepairItemCountCost(int amount);

    /** The experience levels the repair costs. */
    void setRepairCost(int levels);
}
