// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/** A filled map: the map it shows. */
public interface MapMeta extends ItemMeta {
    /** null if the item shows no map yet. */
    MapView getMapView();

    void setMapView(MapView map);
}
