// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

/** ENCHANTABLE: the item takes enchantments at a table, with this enchantability. */
public interface Enchantable {
    int value();

    static Enchantable enchantable(int value) {
        if (value < 1) throw new IllegalArgumentException("enchantability must be at least 1: " + value);
        return new EnchantableValue(value);
    }
}

record EnchantableValue(int value) implements Enchantable {}
