// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

public interface Cow extends Animals {
    void setVariant(Variant variant);

    /** A cow variant; the server fills the registry from data packs. */
    interface Variant extends org.bukkit.Keyed {
    }
}
