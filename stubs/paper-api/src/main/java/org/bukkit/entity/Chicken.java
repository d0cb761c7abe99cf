// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

public interface Chicken extends Animals {
    int getEggLayTime();
    void setEggLayTime(int ticks);
    void setVariant(Variant variant);

    /** A chicken variant; the server fills the registry from data packs. */
    interface Variant extends org.bukkit.Keyed {
    }
}
