/*
 * Runs one sunbird mob: it floats without gravity toward a random orbit point that is replaced
 * every 70–149 ticks. Every 100 ticks it grants slow falling to nearby survival and adventure
 * players, and curse slows whoever attacks it. blessUntil and curseUntil are deadlines on
 * brain.ticks, and store saves them as remaining ticks.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

final class Sunbird {

    private static final NamespacedKey BLESS = Items.key("sunbird_bless");
    private static final NamespacedKey BLESS_PHASE = Items.key("sunbird_bless_phase");

    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private int nextOrbit;
    private int blessUntil;
    private int curseUntil;
    private float wings = 1;
    private Location orbit;

    Sunbird(AnimalBrain brain) {
        this.brain = brain;
    }

    float wings() {
        return wings;
    }

    String status() {
        if (brain.ticks < blessUntil) {
            return "осыпает благословением";
        }
        // Above Y 170 it reports soaring, otherwise circling.
        return brain.mob.getLocation().getY() > 170 ? "парит высоко" : "кружит над горами";
    }

    void store() {
        if (brain.exhibit()) {
            return;
        }
        PersistentDataContainer tag = brain.mob.getPersistentDataContainer();
        // Remaining ticks, never below zero.
        tag.set(BLESS, PersistentDataType.INTEGER, Math.max(0, blessUntil - brain.ticks));
        tag.set(BLESS_PHASE, PersistentDataType.INTEGER, Math.max(0, curseUntil - brain.ticks));
    }


    void tick(Location at) {
        if (brain.exhibit() || !brain.mob.hasAI()) {
            return;
        }
        brain.mob.setGravity(false);
        brain.mob.setFallDistance(0);
        // nextOrbit starts at 0, so the first tick already picks a point.
        if (brain.ticks >= nextOrbit) {
            orbit = orbitPoint(at);
            nextOrbit = brain.ticks + random.nextInt(70, 150);
        }
        if (orbit != null) {
            Vector toward = orbit.toVector().subtract(at.toVector());
            // Flies at 0.16 per tick until within about 0.245 blocks, then bleeds off 15% of its
            // speed per tick.
            if (toward.lengthSquared() > 0.06) {
                brain.mob.setVelocity(toward.normalize().multiply(0.16));
            } else {
                brain.mob.setVelocity(brain.mob.getVelocity().multiply(0.85));
            }
        }
        // Медленное падение игрокам поблизости
        if (brain.ticks % 100 == 0) {
            // Each pulse pushes blessUntil 600 ticks ahead, and pulses come every 100 ticks, so
            // status keeps reporting the blessing after the first pulse.
            blessUntil = brain.ticks + 600;
            for (Player player : at.getWorld().getNearbyPlayers(at, 15)) {
                if (player.getGameMode() == GameMode.SPECTATOR || player.getGameMode() == GameMode.CREATIVE) {
                    continue;
                }
                // An existing slow-falling effect is left as it is. The new effect lasts 600 ticks
                // at level one, is ambient and has no particles.
                if (!player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 600, 0, true, false, true));
                }
                blessUntil = Math.max(blessUntil, brain.ticks + 600);
            }
            at.getWorld().spawnParticle(Particle.END_ROD, at.clone().add(0, -1, 0), 8, 0.4, 0.2, 0.4, 0.02);
        }
        if (brain.ticks % 180 == 0) {
            at.getWorld().spawnParticle(Particle.FLAME, at.clone().add(0, 0.4, 0), 3, 0.25, 0.15, 0.25, 0.01);
        }
        // The idle sound plays on about one tick in 700.
        if (!brain.exhibit() && random.nextInt(700) == 0) {
            AnimalBrain.play(at, "alexsmobs:sunbird_idle", 0.7F);
        }
    }

    /**
     * Проклятие атакующего: замедление, у игрока ещё снимается медленное падение и полёт на элитрах.
     */
    void curse(LivingEntity attacker) {
        // Null attackers and players in creative or spectator mode are ignored.
        if (attacker == null || attacker instanceof Player player
                && (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR)) {
            return;
        }
        curseUntil = brain.ticks + 600;
        if (attacker instanceof Player player) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 600, 0, true, false, true));
            player.removePotionEffect(PotionEffectType.SLOW_FALLING);
            // Also ends any elytra glide in progress.
            player.setGliding(false);
        } else {
            attacker.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 600, 0, true, false, true));
        }
        // The sound plays at the attacker, or at the sunbird if the attacker has no world.
        AnimalBrain.play(attacker.getWorld() == null ? brain.mob.getLocation() : attacker.getLocation(),
                "alexsmobs:sunbird_hurt", 1);
    }

    /**
     * Picks a point 3–9 blocks away horizontally and 2 below to 4 above. It falls back to one
     * block straight up when the point is within 4 of the world's max height or not passable.
     */
    private Location orbitPoint(Location at) {
        double range = random.nextDouble(3D, 9D);
        double angle = random.nextDouble(0, Math.PI * 2);
        Location point = at.clone().add(Math.cos(angle) * range, random.nextDouble(-2, 4),
                Math.sin(angle) * range);
        if (point.getY() > at.getWorld().getMaxHeight() - 4 || !point.getBlock().isPassable()) {
            return at.clone().add(0, 1, 0);
        }
        return point;
    }

}
