// Stand-in server: a server-side loot table; rolling it gives stacks (standin.server.inventory.Loot holds the entries).
package net.minecraft.world.level.storage.loot;

import java.util.List;
import java.util.function.Function;
import net.minecraft.world.item.ItemStack;

public final class LootTable {
    private final Function<LootParams, List<org.bukkit.inventory.ItemStack>> roll;

    public LootTable(Function<LootParams, List<org.bukkit.inventory.ItemStack>> roll) { this.roll = roll; }

    public List<ItemStack> getRandomItems(LootParams params) {
        return roll.apply(params).stream().map(ItemStack::new).toList();
    }
}
