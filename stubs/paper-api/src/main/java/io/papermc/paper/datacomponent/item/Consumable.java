// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.DataComponentBuilder;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import io.papermc.paper.datacomponent.item.consumable.ItemUseAnimation;
import java.util.ArrayList;
import java.util.List;

/** CONSUMABLE: the item is used up by holding use for consumeSeconds, applying its effects. */
public interface Consumable {
    float consumeSeconds();

    ItemUseAnimation animation();

    boolean hasConsumeParticles();

    List<ConsumeEffect> consumeEffects();

    /** Defaults as for food: 1.6 s, eating animation, with particles, no effects. */
    static Builder consumable() {
        return new Builder();
    }

    final class Builder implements DataComponentBuilder<Consumable> {
        private float seconds = 1.6f;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private boolean particles = true;
        private final List<ConsumeEffect> effects = new ArrayList<>();

        private Builder() {}

        public Builder consumeSeconds(float seconds) {
            if (seconds < 0) throw new IllegalArgumentException("consumeSeconds < 0: " + seconds);
            this.seconds = seconds;
            return this;
        }
        public Builder animation(ItemUseAnimation animation) { this.animation = java.util.Objects.requireNonNull(animation); return this; }
        public Builder hasConsumeParticles(boolean particles) { this.particles = particles; return this; }
        public Builder addEffect(ConsumeEffect effect) { effects.add(java.util.Objects.requireNonNull(effect)); return this; }

        @Override public Consumable build() { return new ConsumableValue(seconds, animation, particles, List.copyOf(effects)); }
    }
}

record ConsumableValue(float consumeSeconds, ItemUseAnimation animation, boolean hasConsumeParticles,
                       List<ConsumeEffect> consumeEffects) implements Consumable {}
