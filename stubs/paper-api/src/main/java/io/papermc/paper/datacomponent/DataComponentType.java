// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent;

import org.bukkit.Keyed;

/** A kind of item data (a data component). Valued ones carry a value of type T, non-valued ones are just present. */
public interface DataComponentType extends Keyed {
    interface Valued<T> extends DataComponentType {}

    interface NonValued extends DataComponentType {}
}
