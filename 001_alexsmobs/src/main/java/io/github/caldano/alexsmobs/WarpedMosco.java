/*
 * Runs the per-tick combat and movement logic of a flying, mosquito-like mob whose health, pathing
 * and world access come from the shared AnimalBrain. Each tick either leads to idle wandering with
 * occasional short flights, or to pursuit of one chosen target. Pursuit switches between ground
 * walking with timed melee attacks, airborne dashes, and a low-health mode that keeps its distance
 * and fires volleys. All timers are absolute deadlines compared against animal.ticks, and the
 * attack state (attack, phase, grabbed) is cleared only through close().
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class WarpedMosco {
    /**
     * Owning brain; supplies the mob, the shared tick counter, owner lookups and pathing helpers.
     */
    private final AnimalBrain animal;
    private final ThreadLocalRandom rng = ThreadLocalRandom.current();
    /**
     * Current prey; cleared and rescanned once it fails valid() or drifts beyond 128 blocks.
     */
    private LivingEntity target;
    /**
     * Victim held as a passenger during SUCK; close() dismounts it.
     */
    private LivingEntity grabbed;
    private Location waypoint;
    /**
     * Active attack or null; phase counts ticks since start() and the attack ends when phase
     * reaches its duration.
     */
    private Attack attack;
    private int phase;
    /**
     * Absolute tick deadlines: target rescans, path refreshes, dash cooldown, wander pauses and
     * buzz sound.
     */
    private int scanAt;
    private int goAt;
    private int dashUntil;
    /**
     * Ticks since the current takeoff; reset whenever flight starts or ends.
     */
    private int flightTime;
    private int wanderAt;
    /**
     * Consecutive low-health ticks; drives the one-point heal every 30 ticks.
     */
    private int buzzAt;
    private int rangedTime;
    private boolean flying;
    /**
     * Which wing blend rises during this flight, chosen at random on each takeoff.
     */
    private boolean right;
    /**
     * Wing blend weights in 0..1, ramped by 0.2 per tick, so a full swing takes 5 ticks.
     */
    float rightFlight;
    float leftFlight;
    WarpedMosco(AnimalBrain animal) {
        this.animal = animal;
    }

    /**
     * Animation clip of the running attack, or null when none is running.
     */
    String clip() {
        return attack == null ? null : attack.clip;
    }

    int phase() {
        return phase;
    }

    /**
     * For example, SLAM at phase 12 reports its label followed by 12/35.
     */
    String status() {
        if (attack != null) return attack.label + " · " + phase + "/" + attack.duration;
        if (target != null) return flying ? "воздушный рывок" : "идёт к добыче";
        return flying ? "в полёте" : "бродит";
    }

    /**
     * Rejects null, self, dead or cross-world entities, owner parts, both mosquito species,
     * exhibit animals, creative or spectator players, and teammates unless the team allows
     * friendly fire.
     */
    private boolean valid(LivingEntity entity) {
        if (entity == null || entity == animal.mob || !entity.isValid() || entity.isDead()
            || entity.getWorld() != animal.mob.getWorld() || animal.owner.part(entity)
            || animal.owner.species(entity) == Species.WARPED_MOSCO
            || animal.owner.species(entity) == Species.CRIMSON_MOSQUITO) return false;
        AnimalBrain other = animal.owner.brain(entity);
        if (other != null && other.exhibit()) return false;
        if (entity instanceof Player player && (player.getGameMode() == GameMode.CREATIVE
            || player.getGameMode() == GameMode.SPECTATOR)) return false;
        var board = Bukkit.getScoreboardManager().getMainScoreboard();
        var team = board.getEntityTeam(animal.mob);
        return team == null || !team.equals(board.getEntityTeam(entity)) || team.allowFriendlyFire();
    }

    /**
     * Retaliation is ignored while a victim is held, so SUCK cannot swap targets mid-grab.
     */
    void revenge(LivingEntity entity) {
        if (valid(entity) && grabbed == null) target = entity;
    }

    /**
     * The 128 box is narrowed to a 128-block sphere (16384 squared); only entities in line of
     * sight count, and the nearest wins.
     */
    private LivingEntity pick(Location around) {
        LivingEntity nearest = around.getWorld().getNearbyPlayers(around, 128, 128, 128).stream()
            .filter(this::valid)
            .filter(e -> e.getLocation().distanceSquared(around) <= 16384 && animal.mob.hasLineOfSight(e))
            .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(around))).orElse(null);
        // Players come first; otherwise fall back to tagged prey
        return nearest == null ? around.getWorld().getNearbyEntitiesByType(
            LivingEntity.class, around, 128, 128, 128,
            e -> valid(e) && Mosquito.taggedPrey(animal.owner, e)).stream()
            .filter(e -> e.getLocation().distanceSquared(around) <= 16384 && animal.mob.hasLineOfSight(e))
            .min(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(around))).orElse(null)
            : nearest;
    }

    void tick(Location current) {
        // Exhibit animals are left fully inert.
        if (animal.exhibit()) return;
        if (current.getWorld().getDifficulty() == Difficulty.PEACEFUL) {
            close();
            animal.mob.remove();
            return;
        }
        // On the first tick it drops any riders and restores gravity, so the mob starts grounded
        // with no held victim.
        if (animal.ticks == 1) {
            if (!animal.mob.getPassengers().isEmpty()) animal.mob.eject();
            endFlight();
        }
        leftFlight = Math.clamp(leftFlight + (flying && !right ? 0.2F : -0.2F), 0, 1);
        rightFlight = Math.clamp(rightFlight + (flying && right ? 0.2F : -0.2F), 0, 1);
        if (flying && animal.ticks >= buzzAt) {
            buzzAt = animal.ticks + 101;
            current.getWorld().playSound(current, "alexsmobs:mosquito_loop", SoundCategory.HOSTILE, 0.8F, 0.3F);
        }
        // About one idle call per 800 ticks.
        if (rng.nextInt(800) == 0) AnimalBrain.play(current, "alexsmobs:warped_mosco_idle", 0.9F);
        if (!valid(target) || current.distanceSquared(target.getLocation()) > 16384) {
            close();
            target = null;
            // A lost target is rescanned at most every 24 ticks.
            if (animal.ticks >= scanAt) {
                scanAt = animal.ticks + 24;
                target = pick(current);
            }
        }
        if (target == null) {
            close();
            rangedTime = 0;
            idle(current);
            return;
        }
        Location targetPoint = target.getLocation();
        double distance = current.distance(targetPoint);
        // Phase advances before the branch below; with PUNCH (25) phases 1 to 24 run and phase 25
        // closes the attack.
        if (attack != null && ++phase >= attack.duration) close();
        if (attack == null || attack == Attack.SPIT) {
            double max = animal.mob.getAttribute(Attribute.MAX_HEALTH).getValue();
            // Below a quarter of max health it keeps its distance and spits while slowly regenerating
            if (animal.mob.getHealth() < Math.floor(max * 0.25)) {
                if (attack == null) start(Attack.SPIT);
                if (++rangedTime % 30 == 0) animal.mob.heal(1, EntityRegainHealthEvent.RegainReason.REGEN);
                hoverAway(current, targetPoint, distance);
                if (phase > 0 && phase <= 40 && phase % 10 == 0 && distance < 36 && animal.mob.hasLineOfSight(target)) volley();
                return;
            }
            if (attack == Attack.SPIT) close();
            rangedTime = 0;
            // Once airborne it stays in this branch until endFlight; takeoff needs more than 12
            // blocks and line of sight.
            if (flying || distance > 12 && animal.mob.hasLineOfSight(target)) {
                // For the first 18 flight ticks, if at least 6 blocks away, it climbs 2.7 above
                // itself slowly; afterwards it dives at the target's body at 0.56.
                fly(current, flightTime < 18 && distance >= 6 ? current.clone().add(0, 2.7, 0)
                    : targetPoint.clone().add(0, Math.min(1.25, target.getHeight() * 0.55), 0),
                    flightTime < 18 ? 0.29 : 0.56);
                look(current, target);
                if (distance < 4.3 && animal.mob.hasLineOfSight(target)) {
                    // The 30-tick cooldown is bypassed whenever the target stands on the ground,
                    // so grounded prey can be hit on consecutive ticks.
                    if (animal.ticks >= dashUntil || target.isOnGround()) {
                        dashUntil = animal.ticks + 30;
                        target.damage(5, animal.mob);
                        push(current, target, 1.0, 0.16);
                    }
                    // Lands after a dash only if solid floor lies within 2 blocks and it is not in
                    // liquid.
                    if (floorGap(current, 3) <= 2 && !current.getBlock().isLiquid()) {
                        endFlight();
                        halt();
                    }
                } else if (flightTime > 160 && floorGap(current, 4) <= 3) endFlight();
            } else if (distance < 4 && animal.mob.hasLineOfSight(target)) {
                halt();
                look(current, target);
                // Each of the four melee attacks has equal odds; SUCK falls back to SLAM on a
                // mounted target, which could not be grabbed.
                Attack chosen = MELEE[rng.nextInt(MELEE.length)];
                start(chosen == Attack.SUCK && target.isInsideVehicle() ? Attack.SLAM : chosen);
            } else walk(current, targetPoint);
        } else {
            strike(current, distance);
            // SLAM and SUCK are stationary; punches may close in only during their first 9 phases.
            if (attack == Attack.SLAM || attack == Attack.SUCK || phase >= 9) halt();
            else if (distance > 2.7) walk(current, targetPoint);
        }
    }

    private void start(Attack chosen) {
        attack = chosen;
        phase = 0;
    }

    /**
     * Only dismounts the victim if it is still riding this mob, so foreign vehicles are never
     * touched.
     */
    void close() {
        if (grabbed != null && grabbed.getVehicle() == animal.mob) animal.mob.removePassenger(grabbed);
        grabbed = null;
        attack = null;
        phase = 0;
    }

    private void strike(Location current, double distance) {
        if (grabbed == null) look(current, target);
        double damage = animal.mob.getAttribute(Attribute.ATTACK_DAMAGE).getValue();
        if (attack == Attack.SUCK) {
            // The grab happens only at phase 3 and needs the target unmounted and addPassenger to
            // succeed.
            if (phase == 3 && distance < 4.7 && animal.mob.hasLineOfSight(target) && !target.isInsideVehicle()
                && animal.mob.addPassenger(target)) grabbed = target;
            // Bites land at phases 10, 14, ... 58, which gives 13 bites before close() at 60, each
            // also granting 5 seconds of Regeneration II.
            if (phase >= 10 && (phase - 10) % 4 == 0 && valid(grabbed) && grabbed.getVehicle() == animal.mob) {
                grabbed.damage(damage, animal.mob);
                animal.mob.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 1));
            }
        } else if (attack == Attack.SLAM && phase == 19) {
            // Hits every valid entity within 5.9 blocks horizontally and 5 vertically that is in
            // sight, for 10 to under 18 damage.
            for (LivingEntity victim : current.getWorld().getNearbyEntitiesByType(
                LivingEntity.class, current, 5.9, 5, 5.9, this::valid)) {
                if (!animal.mob.hasLineOfSight(victim)) continue;
                victim.damage(10 + rng.nextDouble(8), animal.mob);
                push(current, victim, 1.0, 0.48);
            }
            // Particles reuse the block beneath the mob.
            BlockData block = current.getBlock().getRelative(0, -1, 0).getBlockData();
            current.getWorld().spawnParticle(Particle.BLOCK, current.clone().add(0, 0.3, 0), 84, 2.1, 0.24, 2.1, 0.15, block);
            AnimalBrain.play(current, "minecraft:entity.iron_golem.attack", 1.1F);
        } else if ((attack == Attack.PUNCH_R || attack == Attack.PUNCH_L) && phase == 13
            && distance < 4.7 && animal.mob.hasLineOfSight(target)) {
            target.damage(damage, animal.mob);
            push(current, target, 0.9, 0.14);
        }
    }

    /**
     * Pushes horizontally away from the center; skips mounted victims and anyone within 0.1
     * blocks, where no direction exists. Knockback resistance scales both parts: resistance 0.6
     * with power 1.0 and lift 0.48 adds 0.4 outward and 0.192 upward to the current velocity.
     */
    private void push(Location center, LivingEntity victim, double power, double lift) {
        if (!victim.isValid() || victim.isDead() || victim.isInsideVehicle()) return;
        Vector away = victim.getLocation().toVector().subtract(center.toVector()).setY(0);
        if (away.lengthSquared() < 0.01) return;
        double resistance = victim.getAttribute(Attribute.KNOCKBACK_RESISTANCE) == null ? 1
            : 1 - Math.clamp(victim.getAttribute(Attribute.KNOCKBACK_RESISTANCE).getValue(), 0, 1);
        victim.setVelocity(victim.getVelocity().add(away.normalize().multiply(power * resistance).setY(lift * resistance)));
    }

    private void volley() {
        // Aims from the eye at 38% of the target's height; skips when closer than about 0.45
        // blocks.
        Location eye = animal.mob.getEyeLocation();
        Vector direction = target.getLocation().add(0, target.getHeight() * 0.38, 0).toVector()
            .subtract(eye.toVector());
        if (direction.lengthSquared() < 0.2) return;
        // Aim slightly upward with distance to compensate for the projectile's drop
        direction.setY(direction.getY() + Math.min(0.7, Math.hypot(direction.getX(), direction.getZ()) * 0.025));
        // Fires two or three shots.
        int shots = rng.nextInt(2, 4);
        for (int i = 0; i < shots; i++) Hemolymph.shoot(animal.mob, direction, 1.5, 0.036, true);
        AnimalBrain.play(animal.mob.getLocation(), "alexsmobs:mosco_spit", 0.9F);
    }

    private void hoverAway(Location current, Location base, double distance) {
        // Retreats to a point 13 blocks from the target along the current bearing, 2.1 up; if
        // directly on top, it picks +X.
        Vector away = current.toVector().subtract(base.toVector()).setY(0);
        if (away.lengthSquared() < 0.01) away.setX(1);
        Location point = base.clone().add(away.normalize().multiply(13)).add(0, 2.1, 0);
        // Beyond 17 blocks the climb is limited to 0.5 above its current height, stopping it from
        // drifting ever higher.
        if (distance > 17) point.setY(Math.min(current.getY() + 0.5, point.getY()));
        fly(current, point, 0.35);
        look(current, target);
    }

    private void idle(Location current) {
        if (flying) {
            // A flight to a waypoint is abandoned after 70 ticks, when the waypoint becomes
            // blocked, or once within about 1.41 blocks.
            if (waypoint != null && flightTime < 70 && !animal.mob.collidesAt(waypoint)
                && current.distanceSquared(waypoint) > 2) {
                fly(current, waypoint, 0.27);
                return;
            }
            waypoint = null;
            endFlight();
        }
        // Wandering decisions occur only on the ground, every 48 to 109 ticks.
        if (animal.ticks < wanderAt || !animal.mob.isOnGround()) return;
        wanderAt = animal.ticks + rng.nextInt(48, 110);
        // One in eight decisions tries a takeoff to a point up to 9 blocks away horizontally and
        // 2.5 to 6 up, accepted only if loaded, unobstructed and reachable by an unbroken block
        // ray.
        if (rng.nextInt(8) == 0) {
            Location candidate = current.clone().add(rng.nextDouble(-9, 9), rng.nextDouble(2.5, 6), rng.nextDouble(-9, 9));
            Vector line = candidate.toVector().subtract(current.toVector());
            if (free(candidate) && current.getWorld().rayTraceBlocks(animal.mob.getEyeLocation(), line,
                line.length(), FluidCollisionMode.NEVER, true) == null) {
                waypoint = candidate;
                fly(current, candidate, 0.28);
                return;
            }
        }
        animal.seekLand(current, null, 4, 14, 1);
    }

    /**
     * Returns the depth of the first solid block below, from 1 to max, or max + 1 if none.
     */
    private int floorGap(Location current, int max) {
        for (int i = 1; i <= max; i++) {
            if (current.getBlock().getRelative(0, -i, 0).getType().isSolid()) return i;
        }
        return max + 1;
    }

    private void look(Location current, LivingEntity entity) {
        animal.mob.lookAt(entity, 65, 45);
        Vector direction = entity.getLocation().toVector().subtract(current.toVector());
        // Body yaw is turned only when the target is over about 0.16 blocks away, where direction
        // is meaningful.
        if (direction.lengthSquared() > 0.025) animal.mob.setBodyYaw(current.clone().setDirection(direction).getYaw());
    }

    /**
     * Stops pathing and horizontal motion but keeps vertical velocity so falls continue.
     */
    private void halt() {
        animal.halt();
        animal.mob.setVelocity(animal.mob.getVelocity().setX(0).setZ(0));
    }

    private void endFlight() {
        flying = false;
        flightTime = 0;
        animal.mob.setGravity(true);
    }

    /**
     * Walking always ends flight; the path is refreshed every 9 ticks while block breaking runs
     * every call.
     */
    private void walk(Location current, Location destination) {
        endFlight();
        if (animal.ticks >= goAt) {
            goAt = animal.ticks + 9;
            animal.move(destination, 1.25);
        }
        breakInWay(current, destination.toVector().subtract(current.toVector()));
    }

    private boolean free(Location place) {
        // Unloaded chunks count as blocked; block coordinates shift by 4 to get chunk coordinates.
        return place.getWorld().isChunkLoaded(place.getBlockX() >> 4, place.getBlockZ() >> 4)
            && !animal.mob.collidesAt(place);
    }

    private void fly(Location current, Location destination, double speed) {
        // Takeoff resets the flight timer, picks a wing side and stops ground pathing.
        if (!flying) {
            flying = true;
            flightTime = 0;
            right = rng.nextBoolean();
            animal.halt();
        }
        flightTime++;
        animal.mob.setGravity(false);
        Vector direction = destination.toVector().subtract(current.toVector());
        // Within about 0.28 blocks it brakes by 45% per tick instead of steering.
        if (direction.lengthSquared() < 0.08) {
            animal.mob.setVelocity(animal.mob.getVelocity().multiply(0.55));
            return;
        }
        Vector move = direction.normalize().multiply(speed);
        // Blends 58% of old velocity with 42% of the desired one; from rest at speed 0.56 the
        // first tick moves 0.235.
        Vector velocity = animal.mob.getVelocity().multiply(0.58).add(move.clone().multiply(0.42));
        // When blocked: clear the way, then try level flight, then a small lift or a full stop
        if (!free(current.clone().add(velocity))) {
            breakInWay(current, direction);
            if (!free(current.clone().add(velocity))) {
                velocity.setY(0);
                if (!free(current.clone().add(velocity)))
                    velocity = free(current.clone().add(0, 0.23, 0)) ? new Vector(0, 0.23, 0) : new Vector();
            }
        }
        animal.mob.setVelocity(velocity);
        // With a target, look() controls facing instead.
        if (target == null) animal.mob.setBodyYaw(current.clone().setDirection(direction).getYaw());
    }

    /**
     * Runs only every fifth tick with the owner's breaking switch on and mobGriefing true. It
     * flattens and rescales the caller's vector in place.
     */
    private void breakInWay(Location current, Vector direction) {
        World world = current.getWorld();
        if (animal.ticks % 5 != 0 || !animal.owner.moscoBreaks()
            || !Boolean.TRUE.equals(world.getGameRuleValue(GameRules.MOB_GRIEFING))) return;
        direction.setY(0);
        if (direction.lengthSquared() < 0.003) return;
        // Probes 0.48 blocks ahead; an open probe means nothing to clear.
        Location ahead = current.clone().add(direction.normalize().multiply(0.48));
        if (free(ahead)) return;
        BoundingBox path = animal.mob.getBoundingBox().shift(
            ahead.toVector().subtract(current.toVector()));
        // Breaks at most four wart or leaf blocks per call
        int broken = 0;
        for (int x = (int) Math.floor(path.getMinX()); x <= Math.floor(path.getMaxX()); x++) {
            for (int z = (int) Math.floor(path.getMinZ()); z <= Math.floor(path.getMaxZ()); z++) {
                // Columns in unloaded chunks are skipped rather than loaded.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
                for (int y = ahead.getBlockY(); y <= Math.floor(path.getMaxY()); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    // Only nether wart, warped wart and leaves are breakable.
                    if (type != Material.NETHER_WART_BLOCK && type != Material.WARPED_WART_BLOCK
                        && !Tag.LEAVES.isTagged(type)) continue;
                    BlockData original = block.getBlockData();
                    var event = new EntityChangeBlockEvent(animal.mob, block, Material.AIR.createBlockData());
                    Bukkit.getPluginManager().callEvent(event);
                    // A block counts only if listeners did not cancel or alter it and
                    // breakNaturally succeeded.
                    if (!event.isCancelled() && original.equals(block.getBlockData()) && block.breakNaturally()
                        && ++broken >= 4) return;
                }
            }
        }
    }

    /**
     * Each attack carries its animation clip, status label and length in ticks.
     */
    private enum Attack {
        PUNCH_R("punch_r", "правый удар", 25),
        PUNCH_L("punch_l", "левый удар", 25),
        SLAM("slam", "удар по земле", 35),
        SUCK("suck", "захват", 60),
        SPIT("spit", "залп гемолимфы", 60);

        final String clip;
        final String label;
        final int duration;

        Attack(String clip, String label, int duration) {
            this.clip = clip;
            this.label = label;
            this.duration = duration;
        }
    }

    /**
     * Random pool for ground melee; SPIT is reserved for low health.
     */
    private static final Attack[] MELEE = {
        Attack.PUNCH_R, Attack.PUNCH_L, Attack.SLAM, Attack.SUCK
    };
}
