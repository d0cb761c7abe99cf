/*
 * Keeps timed player buffs as absolute expiry ticks on an internal counter and mirrors them into
 * each player's persistent data as remaining ticks. values lazily loads a player's array from that
 * data, grant and the clear methods change entries, and tick advances the counter, drives the
 * attribute modifiers and poison removal, and writes the data back. leave and clear(Player) drop
 * the cached array, so the next values call reloads from persistent data relative to the counter
 * at that moment. Attribute changes go through modifier, which adds or removes by key and does
 * nothing when the state already matches.
 */
package io.github.caldano.alexsmobs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;

/** Временные полевые эффекты на игроке. */
final class FieldEffects {
    /**
     * Each constant's key names the persistent-data entry holding its remaining ticks, and its
     * title is shown in the action bar on grant.
     */
    enum Effect {
        FLEET("fleet_time", "Быстроногость"),
        PHEROMONES("pheromone_time", "Жучиные феромоны"),
        POISON_GUARD("poison_guard_time", "Сопротивление яду"),
        MOSQUITO_REPELLENT("mosquito_repellent_time", "Отпугивание комаров"),
        BEAR_GUARD("bear_guard_time", "Сопротивление отбрасыванию"),
        BEAR_GUARD_II("bear_guard_ii_time", "Сопротивление отбрасыванию II"),
        ORCA_MIGHT("orca_might_time", "Мощь косатки");

        final NamespacedKey key;
        final String title;

        Effect(String keyName, String title) {
            this.key = Items.key(keyName);
            this.title = title;
        }
    }

    /**
     * Extra slot after the effect ordinals, holding the tick until which the fleet speed boost
     * stays on after the player was last seen sprinting in the air.
     */
    private static final int FLEET_AIR = Effect.values().length;
    private static final AttributeModifier FLEET_BOOST =
            new AttributeModifier(Items.key("fleet_jump_speed"), 0.2, AttributeModifier.Operation.ADD_NUMBER);
    private static final AttributeModifier BEAR_BOOST =
            new AttributeModifier(Items.key("bear_guard"), 0.5, AttributeModifier.Operation.ADD_NUMBER);
    private static final AttributeModifier BEAR_BOOST_II =
            new AttributeModifier(Items.key("bear_guard_ii"), 1.0, AttributeModifier.Operation.ADD_NUMBER);
    private static final AttributeModifier ORCA_BOOST =
            new AttributeModifier(Items.key("orca_might"), 3.0, AttributeModifier.Operation.ADD_NUMBER);
    /**
     * Per player, the expiry tick of each effect indexed by ordinal, plus the FLEET_AIR slot; an
     * entry counts as active while it is greater than tick.
     */
    private final Map<UUID, long[]> cache = new HashMap<>();
    private long tick;

    private long[] values(Player player) {
        return cache.computeIfAbsent(player.getUniqueId(), uuid -> {
            long[] times = new long[Effect.values().length + 1];
            // Stored remaining ticks are clamped to 0..24000, so a missing entry loads as tick + 0
            // and is already expired, while a stored 30000 loads as 24000 ticks left.
            for (Effect effect : Effect.values())
                times[effect.ordinal()] = tick + Math.clamp(player
                        .getPersistentDataContainer()
                        .getOrDefault(effect.key, PersistentDataType.INTEGER, 0), 0, 24000);
            return times;
        });
    }

    void grant(Player player, Effect effect, int duration) {
        long[] times = values(player);
        // Orca might announces itself only when it was not already running; every other effect
        // announces on each grant.
        boolean notify = times[effect.ordinal()] <= tick || effect != Effect.ORCA_MIGHT;
        // A grant never shortens an effect: with 500 ticks left, a grant of 200 keeps the 500.
        times[effect.ordinal()] = Math.max(times[effect.ordinal()], tick + duration);
        save(player, times);
        if (effect == Effect.BEAR_GUARD || effect == Effect.BEAR_GUARD_II) {
            guard(player, times);
        }
        if (effect == Effect.ORCA_MIGHT)
            orca(player, times);
        // The text shows the granted duration, not the merged remainder: 3700 ticks gives
        // 3700/1200 = 3 and 3700/20 % 60 = 5, shown as 3:05.
        if (notify)
            player.sendActionBar(Component.text(
                    effect.title + String.format(Locale.ROOT, " · %d:%02d", duration / 1200, duration / 20 % 60),
                    NamedTextColor.GREEN));
    }

    boolean has(Player player, Effect effect) {
        return values(player)[effect.ordinal()] > tick;
    }

    /** Снять эффект одному игроку. */
    void clear(Player player, Effect effect) {
        long[] times = values(player);
        // Zero is never above tick, so the effect reads as inactive and save below removes its
        // key.
        times[effect.ordinal()] = 0;
        if (effect == Effect.ORCA_MIGHT)
            orca(player, times);
        if (effect == Effect.FLEET) {
            // The air window belongs to fleet, so it is closed along with it and the speed
            // modifier is stripped right away.
            times[FLEET_AIR] = 0;
            boost(player, false);
        }
        if (effect == Effect.BEAR_GUARD || effect == Effect.BEAR_GUARD_II)
            guard(player, times);
        save(player, times);
    }

    void clear(Player player) {
        // With the cached array and every key gone there is nothing to reload; the null arrays
        // make guard and orca remove their modifiers.
        cache.remove(player.getUniqueId());
        for (Effect effect : Effect.values())
            player.getPersistentDataContainer().remove(effect.key);
        boost(player, false);
        guard(player, null);
        orca(player, null);
    }

    private void save(Player player, long[] times) {
        for (Effect effect : Effect.values()) {
            // Remaining time is stored relative to the current counter, so the counter itself
            // never needs saving.
            long remaining = times[effect.ordinal()] - tick;
            if (remaining > 0)
                player.getPersistentDataContainer().set(effect.key, PersistentDataType.INTEGER, (int) remaining);
            else
                player.getPersistentDataContainer().remove(effect.key);
        }
    }

    void leave(Player player) {
        // The array is saved before it is dropped, so a later values call rebuilds the same
        // remaining times; the transient modifiers are stripped here.
        long[] times = cache.remove(player.getUniqueId());
        if (times != null)
            save(player, times);
        boost(player, false);
        guard(player, null);
        orca(player, null);
    }

    void tick(Iterable<? extends Player> iterable) {
        tick++;
        for (Player player : iterable) {
            long[] times = values(player);
            // Index 0 is FLEET. Each tick with more than 2 fleet ticks left and sprinting in the
            // air opens the window for 5 more ticks, so the boost outlasts landing by about 4
            // ticks.
            if (times[0] > tick + 2
                    && player.isSprinting()
                    && !player.isOnGround()
                    && !player.isInWater()
                    && !player.isFlying()
                    && !player.isGliding()
                    && !player.isDead()
                    && player.getGameMode() != GameMode.SPECTATOR)
                times[FLEET_AIR] = tick + 5;
            boost(player, times[0] > tick + 2 && times[FLEET_AIR] > tick);
            guard(player, times);
            orca(player, times);
            // Poison guard does not block poison; it strips an active poison effect on each tick
            // while it runs.
            if (times[Effect.POISON_GUARD.ordinal()] > tick && player.hasPotionEffect(PotionEffectType.POISON))
                player.removePotionEffect(PotionEffectType.POISON);
            boolean changed = false;
            for (Effect effect : Effect.values())
                if (times[effect.ordinal()] == tick) changed = true;
            if (tick % 20 == 0 || changed)
                save(player, times);
        }
    }

    private void orca(Player player, long[] times) {
        AttributeInstance attribute = player.getAttribute(Attribute.ATTACK_SPEED);
        if (attribute != null)
            modifier(attribute, ORCA_BOOST, times != null && times[Effect.ORCA_MIGHT.ordinal()] > tick
                    && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR);
    }

    private void guard(Player player, long[] times) {
        AttributeInstance attribute = player.getAttribute(Attribute.KNOCKBACK_RESISTANCE);
        if (attribute == null)
            return;
        boolean bearGuardII = times != null && times[Effect.BEAR_GUARD_II.ordinal()] > tick;
        // Level II takes precedence: while it runs, the 0.5 modifier is removed and only the 1.0
        // one stays.
        boolean bearGuard = times != null && times[Effect.BEAR_GUARD.ordinal()] > tick && !bearGuardII;
        modifier(attribute, BEAR_BOOST, bearGuard);
        modifier(attribute, BEAR_BOOST_II, bearGuardII);
    }

    private static void modifier(AttributeInstance instance, AttributeModifier modifier, boolean enabled) {
        // The lookup is by modifier key, so repeated calls with the same state change nothing.
        boolean has = instance.getModifier(modifier.getKey()) != null;
        if (enabled && !has)
            instance.addTransientModifier(modifier);
        if (!enabled && has)
            instance.removeModifier(modifier.getKey());
    }

    private static void boost(Player player, boolean enabled) {
        AttributeInstance attribute = player.getAttribute(Attribute.MOVEMENT_SPEED);
        if (attribute == null)
            return;
        modifier(attribute, FLEET_BOOST, enabled);
    }
}
