// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * An entry of the enchantment registry, which the server fills at start-up (vanilla entries plus those of the
 * datapacks). The constants are the vanilla ones the plug-in names; the server makes the others with the
 * constructor (or a subclass of its own). Equal by key.
 */
public class Enchantment implements Keyed {
    public static final Enchantment FLAME = vanilla("flame");
    public static final Enchantment FORTUNE = vanilla("fortune");
    public static final Enchantment LOOTING = vanilla("looting");
    public static final Enchantment MENDING = vanilla("mending");
    public static final Enchantment PIERCING = vanilla("piercing");
    public static final Enchantment POWER = vanilla("power");
    public static final Enchantment SILK_TOUCH = vanilla("silk_touch");
    public static final Enchantment UNBREAKING = vanilla("unbreaking");
    public static final Enchantment VANISHING_CURSE = vanilla("vanishing_curse");

    private final NamespacedKey key;

    public Enchantment(NamespacedKey key) {
        this.key = java.util.Objects.requireNonNull(key);
    }

    private static Enchantment vanilla(String path) {
        return new Enchantment(NamespacedKey.minecraft(path));
    }

    @Override public NamespacedKey getKey() { return key; }
    @Override public final boolean equals(Object o) { return o instanceof Enchantment e && e.key.equals(key); }
    @Override public final int hashCode() { return key.hashCode(); }
    @Override public String toString() { return "Enchantment[" + key + "]"; }
}
