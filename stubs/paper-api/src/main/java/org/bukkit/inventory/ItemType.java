// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import org.bukkit.Keyed;

/**
 * An entry of the item registry (RegistryKey.ITEM), keyed like its Material. The server implements it and
 * gives the vanilla data every stack of the type has unless the stack changes it (ItemStack.getData and
 * hasData fall back to these).
 */
public interface ItemType extends Keyed {
    boolean hasDefaultData(DataComponentType type);

    /** The default value, or null if the type has none. */
    <T> T getDefaultData(DataComponentType.Valued<T> type);
}
