// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.map;

import org.bukkit.World;

/** A map of the server, as a filled map item refers to it; the server implements it. */
public interface MapView {
    /** The id the server knows this map by. */
    int getId();

    /** The world the map shows, or null if that world is not loaded. */
    World getWorld();
}
