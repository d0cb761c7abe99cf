// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.potion;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Status effects the plug-in names. */
public enum PotionEffectType implements Keyed {
    BLINDNESS, FIRE_RESISTANCE, GLOWING, INVISIBILITY, NAUSEA, POISON, REGENERATION, SLOWNESS, SLOW_FALLING,
    SPEED, STRENGTH, WEAKNESS, WITHER;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
