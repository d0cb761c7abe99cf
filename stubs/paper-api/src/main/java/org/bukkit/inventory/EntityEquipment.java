// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

/** What a living entity holds and wears, with the chance of each slot to drop on death; the server implements it. */
public interface EntityEquipment {
    /** The stack in the slot, an empty stack if none. */
    ItemStack getItem(EquipmentSlot slot);

    void setItem(EquipmentSlot slot, ItemStack item);

    /** silent: without the equip sound. */
    void setItem(EquipmentSlot slot, ItemStack item, boolean silent);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    void setItemInMainHand(ItemStack item, boolean silent);

    ItemStack getItemInOffHand();

    ItemStack getHelmet();

    /** chance from 0 (never drops) to 1 (always drops). */
    void setDropChance(EquipmentSlot slot, float chance);

    void setItemInMainHandDropChance(float chance);
}
