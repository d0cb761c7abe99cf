// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface AbstractArrow extends Projectile {
    ItemStack getItemStack();
    void setItemStack(ItemStack stack);
    boolean isInBlock();
    void setDamage(double damage);
    int getPierceLevel();
    void setPierceLevel(int level);
    void setWeapon(ItemStack weapon);
    void setPickupStatus(PickupStatus status);

    enum PickupStatus { DISALLOWED, ALLOWED }
}
