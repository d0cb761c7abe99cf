// Stand-in server: the server-side loot table behind a Bukkit LootTable (reached by reflection).
package org.bukkit.craftbukkit;

import org.bukkit.NamespacedKey;
import org.bukkit.loot.LootTable;

public final class CraftLootTable implements LootTable {
    private final NamespacedKey key;
    private final net.minecraft.world.level.storage.loot.LootTable handle;

    public CraftLootTable(NamespacedKey key, net.minecraft.world.level.storage.loot.LootTable handle) {
        this.key = key;
        this.handle = handle;
    }

    public net.minecraft.world.level.storage.loot.LootTable getHandle() { return handle; }

    @Override public NamespacedKey getKey() { return key; }
    @Override public String toString() { return "CraftLootTable[" + key + "]"; }
}
