// Stand-in server: a player's inventory (41 slots), also the player's EntityEquipment.
package standin.server.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-35 storage (0-8 the hotbar), 36-39 boots, leggings, chestplate, helmet, 40 the off hand. */
public class StandInPlayerInventory extends SimpleInventory implements PlayerInventory, EntityEquipment {
    private final HumanEntity owner;
    private final int held = 0;   // the selected hotbar slot (never changed: nothing selects another)

    public StandInPlayerInventory(HumanEntity owner) {
        super(41, null);
        this.owner = owner;
    }

    @Override public InventoryHolder getHolder() { return owner instanceof InventoryHolder h ? h : null; }
    @Override protected int storageSize() { return 36; }

    /** The raw slot of an equipment slot. */
    public int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            // Main-hand reads and writes always go to slot 0 here, while on the server they follow
            // whichever hotbar slot the player has selected.
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case BODY -> throw new IllegalArgumentException("Players have no " + slot + " slot");
        };
    }

    @Override public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = getItem(slotOf(slot));
        return s == null ? ItemStack.empty() : s;
    }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }
    @Override public void setItem(EquipmentSlot slot, ItemStack item, boolean silent) { setItem(slot, item); }
    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    @Override public void setItemInMainHand(ItemStack item, boolean silent) { setItemInMainHand(item); }
    @Override public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(36); }

    @Override public void setDropChance(EquipmentSlot slot, float chance) {
        throw new UnsupportedOperationException("Cannot set drop chance for PlayerInventory");
    }

    @Override public void setItemInMainHandDropChance(float chance) { setDropChance(EquipmentSlot.HAND, chance); }
}
