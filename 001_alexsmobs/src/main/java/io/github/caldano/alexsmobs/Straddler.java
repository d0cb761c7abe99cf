/*
 * Drives the combat and lava movement of a mob, ticked through an AnimalBrain whose ticks counter
 * paces every timer here. Each tick it cancels burning and holds the mob at the lava float height
 * without gravity. It also drops a target that is too far or no longer allowed, and every 10 ticks
 * looks for a new one, preferring players over villagers. With a target, combat approaches or
 * strafes and runs a 30-tick charge in which the projectile leaves at step 20. The revenge method
 * can set a target from outside.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Difficulty;
import org.bukkit.GameEvent;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

final class Straddler {
    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private LivingEntity target;
    /**
     * Charge counter: 0 means idle, then it rises by one each tick from 1 up to 31 and is reset to
     * 0, firing at 20.
     */
    private int phase;
    /**
     * Tick of the next target search, spaced 10 ticks apart.
     */
    private int nextProbe;
    /**
     * Tick of the next movement decision, spaced 5 ticks apart.
     */
    private int nextMove;
    /**
     * Line-of-sight score from 0 to 60 that rises on each sighted tick and falls on each blind
     * one.
     */
    private int seen;
    /**
     * Tick at which the strafe direction may next flip.
     */
    private int strafeTicks;
    private boolean clockwise;

    Straddler(AnimalBrain brain) {
        this.brain = brain;
    }

    int frame() {
        return phase;
    }

    /**
     * A charge in progress counts as fighting even after the target is lost.
     */
    boolean fighting() {
        return target != null || phase > 0;
    }

    String status() {
        if (phase > 0) {
            return phase < 20 ? "заряжает страдпола" : "выстрелил";
        }
        if (target != null) {
            return "преследует цель";
        }
        return brain.mob.isInLava() ? "держится на лаве" : "бродит";
    }

    private boolean allowed(LivingEntity living) {
        return Targeting.attackable(brain, living) && brain.owner.species(living) != Species.STRADPOLE;
    }

    /**
     * Setting nextProbe 10 ticks ahead keeps the tick search from replacing the attacker on the
     * very next tick.
     */
    void revenge(LivingEntity attacker) {
        if (brain.exhibit() || !allowed(attacker)) {
            return;
        }
        target = attacker;
        seen = 0;
        nextProbe = brain.ticks + 10;
    }

    /**
     * Only players and villagers the mob can see are picked up by the search; other mobs become
     * targets only through revenge.
     */
    private boolean acquire(LivingEntity living) {
        return (living instanceof Player || living instanceof AbstractVillager) && allowed(living)
            && brain.mob.hasLineOfSight(living);
    }

    void tick(org.bukkit.Location here) {
        if (brain.exhibit()) {
            return;
        }
        // On peaceful difficulty the mob is removed outright.
        if (here.getWorld().getDifficulty() == Difficulty.PEACEFUL) {
            brain.mob.remove();
            return;
        }
        if (brain.mob.getFireTicks() > 0) {
            brain.mob.setFireTicks(0);
        }
        // A non-finite float height means there is no lava to float on, so gravity is turned back
        // on.
        double floatY = LavaHabitat.floatHeight(here);
        boolean hot = Double.isFinite(floatY);
        brain.mob.setGravity(!hot);
        if (hot) {
            brain.mob.setFallDistance(0);
            var velocity = brain.mob.getVelocity();
            // Horizontal speed is damped to 78% per tick, and vertical speed pulls toward the
            // float height: 1 block below gives 0.38, clamped to 0.27.
            brain.mob.setVelocity(velocity.multiply(new Vector(0.78, 0, 0.78))
                .setY(Math.clamp((floatY - here.getY()) * 0.38, -0.12, 0.27)));
        }
        if (!brain.mob.hasAI()) {
            return;
        }
        // Targets beyond 40 blocks (1600 squared) are dropped.
        if (!allowed(target) || target.getLocation().distanceSquared(here) > 1600) {
            target = null;
            seen = 0;
        }
        if (target == null && brain.ticks >= nextProbe) {
            nextProbe = brain.ticks + 10;
            // The search box is 32 by 14 by 32, narrowed to a 32-block sphere, and players sort
            // before villagers, then nearest first.
            target = here.getWorld().getNearbyLivingEntities(here, 32, 14, 32, this::acquire).stream()
                .filter(living -> living.getLocation().distanceSquared(here) <= 1024)
                .min(Comparator.comparingInt((LivingEntity living) -> living instanceof Player ? 0 : 1)
                    .thenComparingDouble(living -> here.distanceSquared(living.getLocation())))
                .orElse(null);
        }
        if (target != null) {
            combat(here, hot);
        } else if (phase > 0 && ++phase > 30) {
            phase = 0;
        }
        // On every 110th tick there is a 1-in-4 chance of the idle sound.
        if (brain.ticks % 110 == 0 && random.nextInt(4) == 0) {
            AnimalBrain.play(here, "alexsmobs:straddler_idle", 0.88f);
        }
    }

    private void combat(org.bukkit.Location here, boolean hot) {
        var targetAt = target.getLocation();
        double distance = targetAt.distanceSquared(here);
        boolean sighted = brain.mob.hasLineOfSight(target);
        seen = sighted ? Math.min(60, seen + 1) : Math.max(0, seen - 1);
        brain.mob.lookAt(target, 30, 30);
        if (brain.ticks >= nextMove && !brain.mob.isLeashed()) {
            nextMove = brain.ticks + 5;
            // The mob closes in while farther than 16 blocks or until about 20 ticks of sight have
            // built up. Otherwise it stands and strafes.
            if (distance > 256 || seen < 20) {
                if (hot) {
                    var toward = targetAt.toVector().subtract(here.toVector()).setY(0);
                    if (toward.lengthSquared() > 0.01) {
                        toward.normalize();
                        var ahead = here.clone().add(toward.clone().multiply(1.1));
                        // On lava it is only pushed forward when there is lava to float on 1.1
                        // blocks ahead, so it does not leave the lava.
                        if (LavaHabitat.loaded(ahead)
                            && Double.isFinite(LavaHabitat.floatHeight(ahead))) {
                            brain.mob.setVelocity(toward.multiply(phase == 0 ? 0.13 : 0.07)
                                .setY(brain.mob.getVelocity().getY()));
                        }
                    }
                } else {
                    brain.move(targetAt, phase == 0 ? 0.8 : 0.5);
                }
            } else {
                brain.halt();
                if (!hot) {
                    strafe(here, targetAt, distance);
                }
            }
        }
        // A charge starts when the target is seen within 16 blocks.
        if (phase == 0 && sighted && distance <= 256) {
            phase = 1;
        } else if (phase > 0 && ++phase > 30) {
            phase = 0;
        }
        if (phase == 2) {
            here.getWorld().playSound(here, Sound.ITEM_CROSSBOW_LOADING_MIDDLE,
                SoundCategory.HOSTILE, 2, pitch());
        }
        // At step 20 it fires only if the target is still seen within 20 blocks. Otherwise the
        // cycle simply runs out.
        if (phase == 20 && sighted && distance <= 400) {
            shoot(here);
        }
    }

    private void strafe(org.bukkit.Location here, org.bukkit.Location targetAt, double distance) {
        if (brain.ticks >= strafeTicks) {
            strafeTicks = brain.ticks + 20;
            // Every 20 ticks there is a 30% chance to reverse the circling direction.
            if (random.nextFloat() < 0.3f) {
                clockwise = !clockwise;
            }
        }
        var toward = targetAt.toVector().subtract(here.toVector()).setY(0);
        if (toward.lengthSquared() < 0.01) {
            return;
        }
        toward.normalize();
        var side = new Vector(-toward.getZ(), 0, toward.getX()).multiply(clockwise ? 0.1 : -0.1);
        // A radial part of 0.07 moves the mob back when it is closer than 8 blocks and inward when
        // it is beyond about 13.9 blocks.
        side.add(toward.multiply(distance < 64 ? -0.07 : distance > 192 ? 0.07 : 0));
        var ahead = here.clone().add(side.clone().multiply(4));
        // The point four steps ahead must be loaded, standable and free of collision, and the mob
        // on the ground.
        if (brain.mob.isOnGround() && LavaHabitat.loaded(ahead)
            && Herd.standPosition(ahead, 0) != null && !brain.mob.collidesAt(ahead)) {
            brain.mob.setVelocity(side.setY(brain.mob.getVelocity().getY()));
        }
    }

    private void shoot(org.bukkit.Location here) {
        var eye = brain.mob.getEyeLocation();
        var direction = target.getEyeLocation().add(0, -1.1, 0).toVector()
            .subtract(eye.toVector());
        double range = direction.length();
        if (range < 0.1) {
            return;
        }
        // Aim rises by 0.2 blocks per block of range: at 10 blocks, 2 blocks up.
        direction.add(new Vector(0, range * 0.2, 0));
        direction.normalize();
        // The spawn point sits 0.82 blocks out from the eye and must be loaded and passable.
        eye.add(direction.clone().multiply(0.82));
        eye.setDirection(direction);
        if (!LavaHabitat.loaded(eye) || !eye.getBlock().isPassable()) {
            return;
        }
        // The game event and sound follow only a successful launch at speed 2.
        if (Stradpole.launch(brain, eye, direction.multiply(2))) {
            here.getWorld().sendGameEvent(brain.mob, GameEvent.PROJECTILE_SHOOT, eye.toVector());
            here.getWorld().playSound(here, Sound.ITEM_CROSSBOW_LOADING_END,
                SoundCategory.HOSTILE, 2, pitch());
        }
    }

    private float pitch() {
        // Dividing 1 by a number from 0.8 to 1.2 gives a pitch between about 0.83 and 1.25.
        return 1 / random.nextFloat(0.8f, 1.2f);
    }
}
