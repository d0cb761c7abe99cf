// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryAction { NOTHING, PICKUP_ALL, PICKUP_HALF, PICKUP_ONE, MOVE_TO_OTHER_INVENTORY }
