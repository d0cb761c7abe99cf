/*
 * Tracks an ender flu effect per living entity in a UUID-keyed map, mirrored into the entity's
 * persistent data as a two-int array of remaining ticks and amplifier so the effect survives
 * unloads. load and unload move entries between storage and the map, apply starts, refreshes or
 * amplifies an entry, and clear removes both copies. tick has to be called repeatedly; each call
 * counts every entry down by one, saving, notifying and showing particles on 20-tick boundaries.
 * When an entry runs out, expire deals magic damage by tier and may release enderiophages through
 * Herd.
 */
package io.github.caldano.alexsmobs;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataType;

final class EnderFlu {
    static final NamespacedKey STATE = Items.key("ender_flu");
    /**
     * 12000 ticks, shown by notify as 10:00.
     */
    private static final int DURATION = 12_000;

    private final Herd herd;
    private final Map<UUID, Active> effects = new HashMap<>();

    /**
     * Keeps the entity itself so tick can act without a lookup; amplifier stays in 0..4 and is
     * shown to players as level amplifier+1.
     */
    private static final class Active {
        final LivingEntity entity;
        int ticks;
        int amplifier;

        Active(LivingEntity entity, int ticks, int amplifier) {
            this.entity = entity;
            this.ticks = ticks;
            this.amplifier = amplifier;
        }

        void save() {
            entity.getPersistentDataContainer().set(STATE, PersistentDataType.INTEGER_ARRAY, new int[]{ticks, amplifier});
        }
    }

    EnderFlu(Herd herd) {
        this.herd = herd;
    }

    boolean has(LivingEntity entity) {
        return effects.containsKey(entity.getUniqueId());
    }

    /**
     * Entities not in the map fall back to their stored array, which must hold exactly two values
     * to be reported.
     */
    String describe(LivingEntity entity) {
        Active active = effects.get(entity.getUniqueId());
        if (active == null) {
            int[] stored = entity.getPersistentDataContainer().get(STATE, PersistentDataType.INTEGER_ARRAY);
            return stored == null || stored.length != 2 ? "Эндер-грипп: нет"
                    : "Эндер-грипп: тиков=" + stored[0] + ", уровень=" + (stored[1] + 1);
        }
        return "Эндер-грипп: тиков=" + active.ticks + ", уровень=" + (active.amplifier + 1);
    }

    /**
     * Stored ticks are capped at DURATION and the amplifier is clamped to 0..4; an entry with no
     * ticks left is ignored, and putIfAbsent keeps an entry already in memory rather than
     * overwriting it.
     */
    void load(Entity entity) {
        if (!(entity instanceof LivingEntity living) || living.isDead()) return;
        int[] stored = entity.getPersistentDataContainer().get(STATE, PersistentDataType.INTEGER_ARRAY);
        if (stored != null && stored.length == 2 && stored[0] > 0) {
            effects.putIfAbsent(entity.getUniqueId(), new Active(living, Math.min(stored[0], DURATION), Math.clamp(stored[1], 0, 4)));
        }
    }

    /**
     * Only living entities get their remaining time written back; clear handles the dead case by
     * deleting the stored copy.
     */
    void unload(Entity entity) {
        Active active = effects.remove(entity.getUniqueId());
        if (active != null && !entity.isDead()) {
            active.save();
        }
    }

    void clear(LivingEntity entity) {
        effects.remove(entity.getUniqueId());
        entity.getPersistentDataContainer().remove(STATE);
    }

    void save() {
        effects.values().forEach(Active::save);
    }

    /**
     * A new entry starts at full duration and level 1; amplify raises the level by one up to 5
     * while keeping the remaining time, and otherwise the timer is refilled while the level stays
     * the same. Every case saves at once.
     */
    void apply(LivingEntity entity, boolean amplify) {
        if (entity.isDead() || !entity.isValid() || entity instanceof Player player && player.getGameMode() == GameMode.SPECTATOR) return;
        Active active = effects.get(entity.getUniqueId());
        if (active == null) {
            active = new Active(entity, DURATION, 0);
            effects.put(entity.getUniqueId(), active);
        } else if (amplify) {
            active.amplifier = Math.min(4, active.amplifier + 1);
        } else {
            active.ticks = DURATION;
        }
        active.save();
        notify(active);
    }

    /**
     * Shows minutes:seconds of remaining ticks, e.g. 2500 ticks gives 2500/1200=2 and
     * (2500/20)%60=5, so "2:05".
     */
    private static void notify(Active active) {
        if (active.entity instanceof Player player) {
            player.sendActionBar(Component.text("Эндер-грипп " + (active.amplifier + 1) + " · "
                            + String.format(Locale.ROOT, "%d:%02d", active.ticks / 1200, (active.ticks / 20) % 60),
                    NamedTextColor.LIGHT_PURPLE));
        }
    }

    void tick() {
        if (effects.isEmpty()) return;
        // Iterates over a copy because clear and unload remove entries from the map inside the
        // loop.
        for (Active active : List.copyOf(effects.values())) {
            LivingEntity entity = active.entity;
            if (entity.isDead()) {
                clear(entity);
                continue;
            }
            // Invalid entities and offline players are unloaded, which saves their time, instead
            // of being cleared.
            if (!entity.isValid() || entity instanceof Player player && !player.isOnline()) {
                unload(entity);
                continue;
            }
            active.ticks--;
            if (active.ticks <= 0) {
                clear(entity);
                expire(entity, active.amplifier + 1);
                continue;
            }
            // Every 20 ticks the state is saved; the action bar updates every 100 ticks, or every
            // 20 during the final 200, and particles appear every 40.
            if (active.ticks % 20 == 0) {
                active.save();
                if (active.ticks % 100 == 0 || active.ticks <= 200) notify(active);
                if (active.ticks % 40 == 0) {
                    Location chest = entity.getLocation().add(0, entity.getHeight() * 0.65, 0);
                    chest.getWorld().spawnParticle(Particle.REVERSE_PORTAL, chest, 4, 0.25, 0.3, 0.25, 0.02);
                }
            }
        }
    }

    /**
     * Tier is amplifier+1: tier 3 deals 30 magic damage and releases up to 3 phages, limited by
     * herd.available; creative and spectator players are skipped entirely, and spawning also
     * requires the SPAWN_MOBS rule.
     */
    private void expire(LivingEntity entity, int tier) {
        Location at = entity.getLocation();
        World world = at.getWorld();
        if (entity instanceof Player player && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) return;
        entity.damage(tier * 10.0, DamageSource.builder(DamageType.MAGIC).build());
        if (!Boolean.TRUE.equals(world.getGameRuleValue(GameRules.SPAWN_MOBS))) return;
        int release = Math.min(tier, herd.available(world));
        for (int index = 0; index < release; index++) {
            // Phages are spread evenly on a circle of radius 0.92: two phages get angles 0 and pi,
            // offsets (0.92,0) and (-0.92,0); a single one sits at the centre.
            double angle = Math.PI * 2 * index / Math.max(1, release);
            Location candidate = at.clone().add(release == 1 ? 0 : Math.cos(angle) * 0.92, 0.1,
                    release == 1 ? 0 : Math.sin(angle) * 0.92);
            if (!EndFlight.loaded(candidate, 0.46) || !EndFlight.air(candidate.getBlock())) continue;
            Animals phage = herd.create(Species.ENDERIOPHAGE, candidate, false, false, false);
            // hatch marks the newborn before herd.add, which is called only if its box fits at the
            // spot.
            Enderiophage.hatch(phage);
            if (EndFlight.fit(phage, candidate)) herd.add(phage, CreatureSpawnEvent.SpawnReason.CUSTOM);
        }
    }
}
