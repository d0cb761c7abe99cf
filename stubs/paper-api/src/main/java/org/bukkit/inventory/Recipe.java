// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

/** A recipe the server can hold; getResult gives a copy of its result. */
public interface Recipe {
    ItemStack getResult();
}
