// Stand-in server: what a mob holds and wears, with drop chances.
package standin.server.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Stores copies and hands out copies; slots without a stack give an empty stack. Drop chances start at 0.085. */
public class StandInEquipment implements EntityEquipment {
    private final LivingEntity owner;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> chances = new EnumMap<>(EquipmentSlot.class);

    public StandInEquipment(LivingEntity owner) { this.owner = owner; }

    public LivingEntity getHolder() { return owner; }

    @Override public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = items.get(slot);
        return s == null ? ItemStack.empty() : s.clone();
    }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.isEmpty()) items.remove(slot); else items.put(slot, item.clone());
    }

    /**
     * The silent flag is ignored and this stub never plays an equip sound, unlike the server,
     * which plays the item's equip sound when an item is set unless silent is true.
     */
    @Override public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) { setItem(slot, item); }
    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    @Override public void setItemInMainHand(ItemStack item, boolean silent) { setItem(EquipmentSlot.HAND, item); }
    @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    @Override public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }

    /** From 0 (never drops) to 1 (always drops, undamaged). */
    public float getDropChance(EquipmentSlot slot) { return chances.getOrDefault(slot, 0.085f); }

    @Override public void setDropChance(EquipmentSlot slot, float chance) { chances.put(slot, chance); }
    @Override public void setItemInMainHandDropChance(float chance) { setDropChance(EquipmentSlot.HAND, chance); }
}
