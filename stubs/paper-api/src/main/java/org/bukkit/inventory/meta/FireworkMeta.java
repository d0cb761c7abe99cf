// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta;

/** A firework rocket: its power is its flight duration in half-seconds steps. */
public interface FireworkMeta extends ItemMeta {
    int getPower();

    /** 0..255. */
    void setPower(int power);
}
