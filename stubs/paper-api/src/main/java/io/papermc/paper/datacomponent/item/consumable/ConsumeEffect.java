// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package io.papermc.paper.datacomponent.item.consumable;

import java.util.List;
import org.bukkit.potion.PotionEffect;

/** Something that happens when an item is consumed. */
public interface ConsumeEffect {
    /** Applies all the effects, with the given chance (0..1). */
    static ApplyStatusEffects applyStatusEffects(List<PotionEffect> effects, float probability) {
        if (probability < 0 || probability > 1) throw new IllegalArgumentException("probability not in 0..1: " + probability);
        return new ApplyEffects(List.copyOf(effects), probability);
    }

    interface ApplyStatusEffects extends ConsumeEffect {
        List<PotionEffect> effects();

        float probability();
    }
}

record ApplyEffects(List<PotionEffect> effects, float probability) implements ConsumeEffect.ApplyStatusEffects {}
