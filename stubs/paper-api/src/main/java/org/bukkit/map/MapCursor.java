// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.map;

/** A marker on a map. */
public final class MapCursor {
    private MapCursor() {}

    /** Marker kinds the plug-in names. */
    public enum Type { RED_X, TARGET_X }
}
