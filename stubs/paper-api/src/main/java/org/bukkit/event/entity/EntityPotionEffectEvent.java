// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;

    /** oldEffect is null when the effect is added, newEffect null when it is removed. */
    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect) {
        super(livingEntity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public PotionEffectType getModifiedType() {
        return (newEffect != null ? newEffect : oldEffect).getType();
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
