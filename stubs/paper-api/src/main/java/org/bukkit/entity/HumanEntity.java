// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MainHand;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, AnimalTamer {
    PlayerInventory getInventory();
    /** Opens the inventory for this human; the stand-in gives no view object back (callers ignore it). */
    void openInventory(Inventory inventory);
    void closeInventory();
    GameMode getGameMode();
    MainHand getMainHand();
    boolean hasCooldown(ItemStack item);
    boolean hasCooldown(Material material);
    void setCooldown(ItemStack item, int ticks);
    void setCooldown(Material material, int ticks);
}
