/*
 * Runs one vulture mob each tick in one of three modes: perched on a bone block or log, flying
 * between goals, or swooping at a target. tick picks or drops a target, then either swoops until
 * contact (4 damage, a possible soul, a cooldown of 100 to 299 ticks) or plans a goal: a circling
 * point around the remembered perch, a freshly found perch, or a drift point. Reaching a perch
 * goal lands the vulture. The soul count and cooldown survive in the mob's persistent data: the
 * constructor reads them back, and store writes them every 32 ticks and after each hit.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Soul vulture behaviour: perches on bones or logs, drifts between perches and swoops at nearby
 * players, piglins and villagers, collecting up to 5 souls from hits while wounded.
 */
final class SoulVulture {
    private static final NamespacedKey SOUL = Items.key("vulture_souls");
    private static final NamespacedKey WAIT = Items.key("vulture_cooldown");
    private final AnimalBrain brain;
    private LivingEntity target;
    private Location goal;
    private Location perch;
    private int souls;
    private int cooldown;
    private int scan;
    private int replan;
    private boolean flying;
    private boolean swoop;

    SoulVulture(AnimalBrain brain) {
        this.brain = brain;
        var data = brain.mob.getPersistentDataContainer();
        // Stored values are clamped, so a corrupted tag cannot push souls past 5 or the cooldown
        // past 299, the largest value nextInt(100, 300) gives.
        souls = Math.clamp(data.getOrDefault(SOUL, PersistentDataType.INTEGER, 0), 0, 5);
        cooldown = Math.clamp(data.getOrDefault(WAIT, PersistentDataType.INTEGER, 0), 0, 299);
    }

    static boolean perch(Material material) {
        return material == Material.BONE_BLOCK || Tag.LOGS.isTagged(material);
    }

    static boolean substrate(Material material) {
        return perch(material) || material == Material.SOUL_SAND || material == Material.SOUL_SOIL;
    }

    int souls() {
        return souls;
    }

    /**
     * True for 3 to 5 souls; tick uses it to emit soul flame particles every 5 ticks.
     */
    boolean heart() {
        return souls > 2;
    }

    boolean flying() {
        return flying;
    }

    boolean diving() {
        return swoop;
    }

    String status() {
        return (swoop ? "пикирует" : flying ? "летит" : "сидит") + "; души=" + souls + "; откат=" + cooldown;
    }

    /** Targets a direct attacker when it can be attacked. */
    void hurt(LivingEntity attacker) {
        if (Targeting.attackable(brain, attacker)) target = attacker;
    }

    void store() {
        if (brain.mob.isDead() || brain.exhibit()) return;
        var data = brain.mob.getPersistentDataContainer();
        data.set(SOUL, PersistentDataType.INTEGER, souls);
        data.set(WAIT, PersistentDataType.INTEGER, cooldown);
    }

    private static boolean naturalVictim(LivingEntity living) {
        return living instanceof Player || living instanceof PiglinAbstract
                || living instanceof AbstractVillager;
    }

    void tick(Location location) {
        // Nothing runs at all, not even the cooldown countdown, for a mob without AI, on a leash,
        // riding something, or when brain.exhibit() holds.
        if (brain.exhibit() || !brain.mob.hasAI() || brain.mob.isLeashed() || brain.mob.isInsideVehicle()) return;
        var world = location.getWorld();
        var random = ThreadLocalRandom.current();
        // Fire and fall distance are cleared every tick, because flight turns gravity off and
        // landing turns it back on.
        brain.mob.setFireTicks(0);
        brain.mob.setFallDistance(0);
        if (cooldown > 0) cooldown--;
        if (brain.ticks % 32 == 0) store();
        if (random.nextInt(920) == 0) AnimalBrain.play(location, "alexsmobs:soul_vulture_idle", 1f);
        if (heart() && brain.ticks % 5 == 0)
            world.spawnParticle(Particle.SOUL_FIRE_FLAME, location.clone().add(0, 0.8, 0), 2, 0.27, 0.22, 0.27, 0.01);
        // A target more than 23 blocks away (529 = 23 squared) or no longer attackable is dropped.
        if (!Targeting.attackable(brain, target) || target.getLocation().distanceSquared(location) > 529) target = null;
        if (world.getDifficulty() == Difficulty.PEACEFUL) target = null;
        else if (target == null && brain.ticks >= scan) {
            // While it has no target, it searches at most once every 16 ticks.
            scan = brain.ticks + 16;
            // 324 is 18 squared, so only candidates strictly closer than 18 blocks and in sight
            // qualify, and the nearest wins; e.g. one at distance squared 100 beats one at 225.
            double best = 324;
            for (var nearby : world.getNearbyLivingEntities(location, 18, 11, 18)) {
                if (!naturalVictim(nearby) || !Targeting.attackable(brain, nearby) || !brain.mob.hasLineOfSight(nearby)) continue;
                double distance = location.distanceSquared(nearby.getLocation());
                if (distance < best) { target = nearby; best = distance; }
            }
        }
        // Recomputed every tick, so losing sight of the target or starting a cooldown ends the
        // swoop at once.
        swoop = target != null && cooldown == 0 && brain.mob.hasLineOfSight(target);
        if (swoop) {
            takeoff();
            // Contact means the mob's box, grown by 0.3 on each side, overlaps the target's box.
            // Short of contact, it moves toward a point at 45% of the target's height, capped at
            // 0.8 above its feet, or climbs 0.33 when that move returns false.
            if (brain.mob.getBoundingBox().clone().expand(0.3).overlaps(target.getBoundingBox())) {
                // Health plus absorption is compared before and after, so a hit that removes
                // nothing gains no soul.
                double before = target.getHealth() + target.getAbsorptionAmount();
                var source = DamageSource.builder(DamageType.MOB_ATTACK).withCausingEntity(brain.mob).withDirectEntity(brain.mob).build();
                target.damage(4.0, source);
                // A soul needs the vulture to be more than 4 below its species health and to hold
                // fewer than 5; e.g. with species health 20 and current 15, 15 < 16, so it takes a
                // soul and heals 4.
                if (target.getHealth() + target.getAbsorptionAmount() < before && brain.mob.getHealth() < brain.species.health - 4 && souls < 5) {
                    souls++;
                    brain.mob.heal(4.0);
                    world.spawnParticle(Particle.SOUL, location.clone().add(0, 0.65, 0), 8, 0.25, 0.25, 0.25, 0.03);
                }
                // Every contact, soul or not, starts the cooldown, clears the plan so the next
                // ordinary tick replans, and saves at once.
                cooldown = random.nextInt(100, 300);
                swoop = false;
                replan = 0;
                goal = null;
                store();
            } else if (!EndFlight.move(brain, location, target.getLocation().add(0, Math.min(0.8, target.getHeight() * 0.45), 0), 0.31, 0.22))
                EndFlight.move(brain, location, location.clone().add(0, 0.33, 0), 0.24, 0.24);
            return;
        }
        var under = location.getBlock().getRelative(0, -1, 0);
        // A target with zero cooldown that is out of sight makes a perched vulture take off to
        // reposition rather than stay.
        if (!flying && brain.mob.isOnGround() && perch(under.getType()) && (target == null || cooldown > 0) && brain.ticks < replan) return;
        if (!flying) takeoff();
        // Arriving at a perch goal does not replan, so the landing check below can see it.
        if (brain.ticks >= replan || goal == null || goal.distanceSquared(location) < 0.27
                && (perch == null || goal.distanceSquared(perch) >= 0.1)) {
            // On two ticks in three, a perch within 12 blocks (144) gives a circling goal of
            // radius 3, 2.6 above it. The angle grows 0.055 rad per tick, so one lap takes about
            // 114 ticks. A spot the mob does not fit in falls through to a new search.
            if (perch != null && perch.getWorld() == world && EndFlight.land(perch) && location.distanceSquared(perch) < 144 && brain.ticks % 3 != 0) {
                double angle = brain.ticks * 0.055;
                Location candidate = perch.clone().add(Math.cos(angle) * 3, 2.6, Math.sin(angle) * 3);
                goal = EndFlight.fit(brain.mob, candidate) ? candidate : null;
            } else goal = null;
            if (goal == null) {
                perch = findPerch(location);
                // A cooling-down vulture always heads for a found perch, and an idle one does so a
                // third of the time. The 0.04 lift keeps goal and perch within the 0.1 squared
                // distance the landing check uses.
                if (perch != null && (cooldown > 0 || random.nextInt(3) == 0)) goal = perch.clone().add(0, 0.04, 0);
                else goal = EndFlight.drift(brain, location, 7, -1.5, 3.0);
            }
            replan = brain.ticks + random.nextInt(22, 47);
        }
        // It lands only when the goal is the perch itself rather than a circling point, and then
        // rests 80 to 239 ticks before replanning.
        if (perch != null && EndFlight.land(perch) && goal.distanceSquared(perch) < 0.1 && location.distanceSquared(perch) < 0.27) {
            flying = false;
            brain.mob.setGravity(true);
            brain.mob.setVelocity(new Vector());
            replan = brain.ticks + random.nextInt(80, 240);
            return;
        }
        // It flies faster while cooling down. A move that returns false forces a replan on the
        // next tick.
        if (!EndFlight.move(brain, location, goal, cooldown > 0 ? 0.17 : 0.125, 0.13)) replan = 0;
    }

    private void takeoff() {
        // Only the first call after landing halts the brain and turns gravity off.
        if (flying) return;
        flying = true;
        brain.halt();
        brain.mob.setGravity(false);
    }

    /**
     * Checks the mob's own column first, then up to 9 random columns within 6 blocks, each scanned
     * from 3 above down to 7 below. It returns the top centre of the first perch block with two
     * air blocks over it, or null if no column qualifies; unloaded columns are skipped.
     */
    private static Location findPerch(Location center) {
        var random = ThreadLocalRandom.current();
        for (int sample = 0; sample < 10; sample++) {
            Location column = sample == 0 ? center.clone() : center.clone().add(random.nextInt(-6, 7), 0, random.nextInt(-6, 7));
            if (!EndFlight.loaded(column, 0.55)) continue;
            for (int dy = 3; dy >= -7; dy--) {
                var block = column.clone().add(0, dy, 0).getBlock();
                if (perch(block.getType()) && EndFlight.air(block.getRelative(0, 1, 0)) && EndFlight.air(block.getRelative(0, 2, 0)))
                    return block.getLocation().add(0.5, 1, 0.5);
            }
        }
        return null;
    }
}
