// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeModifier implements Keyed {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final NamespacedKey key;
    private final double amount;
    private final Operation operation;
    private final EquipmentSlotGroup slotGroup;

    /** A modifier that applies in any slot (getSlotGroup() is then null). */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation) { this(key, amount, operation, null); }

    /**
     * A null slot group is accepted here, and the three-argument constructor passes null. Bukkit
     * passes EquipmentSlotGroup.ANY there and rejects a null slot group.
     */
    public AttributeModifier(NamespacedKey key, double amount, Operation operation, EquipmentSlotGroup slotGroup) {
        this.key = java.util.Objects.requireNonNull(key, "key");
        this.amount = amount;
        this.operation = java.util.Objects.requireNonNull(operation, "operation");
        this.slotGroup = slotGroup;
    }

    @Override public NamespacedKey getKey() { return key; }
    public double getAmount() { return amount; }
    public Operation getOperation() { return operation; }
    public EquipmentSlotGroup getSlotGroup() { return slotGroup; }

    @Override public boolean equals(Object o) {
        return o instanceof AttributeModifier m && key.equals(m.key) && amount == m.amount && operation == m.operation
                && java.util.Objects.equals(slotGroup, m.slotGroup);
    }
    @Override public int hashCode() { return java.util.Objects.hash(key, amount, operation, slotGroup); }
    @Override public String toString() { return "AttributeModifier{" + key + "," + amount + "," + operation + "," + slotGroup + "}"; }
}
