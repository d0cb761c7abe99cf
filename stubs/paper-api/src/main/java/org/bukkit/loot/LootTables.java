// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.loot;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Keys of vanilla loot tables that the plug-in names. */
public enum LootTables implements Keyed {
    FISHING("gameplay/fishing"),
    FISHING_JUNK("gameplay/fishing/junk");

    private final NamespacedKey key;

    LootTables(String path) {
        key = NamespacedKey.minecraft(path);
    }

    @Override public NamespacedKey getKey() { return key; }
}
