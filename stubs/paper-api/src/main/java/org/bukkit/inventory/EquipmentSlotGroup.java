// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory;

import java.util.Set;

/** A group of equipment slots in which an attribute modifier of an item applies. */
public final class EquipmentSlotGroup {
    public static final EquipmentSlotGroup MAINHAND = new EquipmentSlotGroup("mainhand", EquipmentSlot.HAND);
    public static final EquipmentSlotGroup FEET = new EquipmentSlotGroup("feet", EquipmentSlot.FEET);
    public static final EquipmentSlotGroup LEGS = new EquipmentSlotGroup("legs", EquipmentSlot.LEGS);
    public static final EquipmentSlotGroup CHEST = new EquipmentSlotGroup("chest", EquipmentSlot.CHEST);
    public static final EquipmentSlotGroup HEAD = new EquipmentSlotGroup("head", EquipmentSlot.HEAD);

    private final String name;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, EquipmentSlot... slots) {
        this.name = name;
        this.slots = Set.of(slots);
    }

    /** Whether an item in this slot is in the group. */
    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    @Override public String toString() { return name; }
}
