// Stand-in server: converts between Bukkit item stacks and the server's own stack type (reached by reflection).
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {}

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack original) {
        return new net.minecraft.world.item.ItemStack(original == null ? ItemStack.empty() : original);
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack original) {
        return original.bukkit().clone();
    }
}
