// Stand-in server: the server's own item stack type; here a copy of a Bukkit stack.
package net.minecraft.world.item;

public final class ItemStack {
    private final org.bukkit.inventory.ItemStack stack;

    public ItemStack(org.bukkit.inventory.ItemStack stack) { this.stack = stack.clone(); }

    /** The held Bukkit stack (not a copy). */
    public org.bukkit.inventory.ItemStack bukkit() { return stack; }

    public boolean isEmpty() { return stack.isEmpty(); }

    @Override public String toString() { return stack.toString(); }
}
