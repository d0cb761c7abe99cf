// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.registry.set.RegistryKeySet;
import org.bukkit.inventory.ItemType;

/** REPAIRABLE: items of these types repair this one in an anvil. */
public interface Repairable {
    RegistryKeySet<ItemType> types();

    static Repairable repairable(RegistryKeySet<ItemType> types) {
        return new RepairableValue(java.util.Objects.requireNonNull(types));
    }
}

record RepairableValue(RegistryKeySet<ItemType> types) implements Repairable {}
