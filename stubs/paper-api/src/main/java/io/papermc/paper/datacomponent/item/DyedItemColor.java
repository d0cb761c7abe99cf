// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import org.bukkit.Color;

/** DYED_COLOR: the colour a dyeable item was dyed. */
public interface DyedItemColor {
    Color color();

    static DyedItemColor dyedItemColor(Color color) {
        return new DyedValue(java.util.Objects.requireNonNull(color));
    }
}

record DyedValue(Color color) implements DyedItemColor {}
