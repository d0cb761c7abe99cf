// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.inventory.meta;

/** The wear of an item: damage taken and the damage at which it breaks. */
public interface Damageable extends ItemMeta {
    int getDamage();

    void setDamage(int damage);

    /** Whether the stack sets its own maximum damage (otherwise the item type's durability applies). */
    boolean hasMaxDamage();

    /** The maximum damage; throws IllegalStateException if the item has none. */
    int getMaxDamage();

    /** null: back to the item type's durability. */
    void setMaxDamage(Integer maxDamage);
}
