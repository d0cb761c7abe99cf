// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** The entity kinds the plug-in names or the stand-in server creates; each key is minecraft:<lower-case name>. */
public enum EntityType implements Keyed {
    // named by the plug-in
    ARMOR_STAND, AXOLOTL, BEE, BOGGED, CAT, CAVE_SPIDER, CHICKEN, COD, COW, DOLPHIN, DONKEY, DROWNED,
    ELDER_GUARDIAN, ENDERMITE, FROG, GLOW_SQUID, GOAT, GUARDIAN, HORSE, HUSK, LLAMA, MULE, PARROT, PHANTOM,
    PIG, PLAYER, POLAR_BEAR, PUFFERFISH, RABBIT, SALMON, SHEEP, SHULKER, SILVERFISH, SKELETON, SPIDER, SQUID,
    STRAY, TADPOLE, TRADER_LLAMA, TROPICAL_FISH, TURTLE, VILLAGER, WANDERING_TRADER, WITHER_SKELETON, ZOMBIE,
    ZOMBIE_HORSE, ZOMBIE_VILLAGER, ZOMBIFIED_PIGLIN,
    // spawned by the plug-in through entity classes, or backing an entity interface it uses
    AREA_EFFECT_CLOUD, ARROW, CREEPER, ENDERMAN, EXPERIENCE_ORB, FOX, INTERACTION, ITEM, ITEM_DISPLAY, MARKER,
    OCELOT, SNOWBALL, SPECTRAL_ARROW, TEXT_DISPLAY, TRIDENT, WARDEN, WOLF;

    private final NamespacedKey key = new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));

    public NamespacedKey getKey() {
        return key;
    }
}
