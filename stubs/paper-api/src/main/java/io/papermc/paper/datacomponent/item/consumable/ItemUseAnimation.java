// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item.consumable;

/** How a player holding use on an item looks. */
public enum ItemUseAnimation { NONE, EAT }
