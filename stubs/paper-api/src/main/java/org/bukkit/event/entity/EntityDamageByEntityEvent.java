// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import java.util.function.DoubleUnaryOperator;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, DamageSource source,
                                     double damage, DoubleUnaryOperator modifiers) {
        super(damagee, cause, source, damage, modifiers);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
