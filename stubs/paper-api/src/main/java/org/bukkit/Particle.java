// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public enum Particle {
    BLOCK(BlockData.class), BUBBLE, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, DAMAGE_INDICATOR, DUST(DustOptions.class),
    DUST_COLOR_TRANSITION(DustTransition.class), ELECTRIC_SPARK, END_ROD, ENTITY_EFFECT(Color.class), EXPLOSION,
    FALLING_NECTAR, FLAME, HAPPY_VILLAGER, HEART, ITEM(ItemStack.class), MYCELIUM, NOTE, POOF, PORTAL, REVERSE_PORTAL,
    SCULK_CHARGE_POP, SMOKE, SNEEZE, SOUL, SOUL_FIRE_FLAME, SPLASH, SPORE_BLOSSOM_AIR, SQUID_INK;

    private final Class<?> dataType;

    Particle() { this(Void.class); }
    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** The class of the data this particle needs when spawned (Void when it takes none). */
    public Class<?> getDataType() { return dataType; }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (size < 0.01F || size > 4F) throw new IllegalArgumentException("Dust size must be within 0.01 and 4: " + size);
            this.color = java.util.Objects.requireNonNull(color, "color");
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }

    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            this.toColor = java.util.Objects.requireNonNull(toColor, "toColor");
        }

        public Color getToColor() { return toColor; }
    }
}
