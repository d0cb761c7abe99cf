// Stand-in for the Paper 1.21.11 API type of this name: only the members that the plug-in calls.
package org.bukkit.event.entity;

import java.util.function.DoubleUnaryOperator;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private final DamageSource source;
    private final DoubleUnaryOperator modifiers;
    private double damage;

    /** modifiers maps the base damage to the damage dealt after armour, effects and absorption. */
    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource source, double damage,
                             DoubleUnaryOperator modifiers) {
        super(damagee);
        this.cause = cause;
        this.source = source;
        this.damage = damage;
        this.modifiers = modifiers;
    }

    public DamageCause getCause() {
        return cause;
    }

    public DamageSource getDamageSource() {
        return source;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public double getFinalDamage() {
        return modifiers.applyAsDouble(damage);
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

    /**
     * Only some causes are listed here; Paper's enum has more, such as VOID and LIGHTNING, which
     * this stub can never report.
     */
    public enum DamageCause {
        CUSTOM, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, FIRE_TICK, LAVA, HOT_FLOOR, DROWNING, DRYOUT, SUFFOCATION, FREEZE, WITHER,
        BLOCK_EXPLOSION, ENTITY_EXPLOSION
    }
}
