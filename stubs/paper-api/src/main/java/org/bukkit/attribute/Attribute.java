// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.attribute;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Attribute implements Keyed {
    ARMOR, ARMOR_TOUGHNESS, ATTACK_DAMAGE, ATTACK_KNOCKBACK, ATTACK_SPEED, BLOCK_INTERACTION_RANGE,
    ENTITY_INTERACTION_RANGE, FOLLOW_RANGE, GRAVITY, KNOCKBACK_RESISTANCE, MAX_HEALTH, MOVEMENT_SPEED, SCALE,
    STEP_HEIGHT, WATER_MOVEMENT_EFFICIENCY;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override public NamespacedKey getKey() { return key; }
}
