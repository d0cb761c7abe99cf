// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.damage;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * A kind of damage, an entry of the damage type registry. The constants are the types the plug-in names;
 * the server makes the other vanilla types (and any datapack ones) with the constructor. Equal by key.
 */
public final class DamageType implements Keyed {
    public static final DamageType DRY_OUT = new DamageType(NamespacedKey.minecraft("dry_out"));
    public static final DamageType MAGIC = new DamageType(NamespacedKey.minecraft("magic"));
    public static final DamageType MOB_ATTACK = new DamageType(NamespacedKey.minecraft("mob_attack"));
    public static final DamageType MOB_PROJECTILE = new DamageType(NamespacedKey.minecraft("mob_projectile"));
    public static final DamageType THROWN = new DamageType(NamespacedKey.minecraft("thrown"));

    private final NamespacedKey key;

    public DamageType(NamespacedKey key) {
        this.key = java.util.Objects.requireNonNull(key);
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public boolean equals(Object o) { return o instanceof DamageType t && t.key.equals(key); }
    @Override public int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "DamageType[" + key + "]"; }
}
