package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Sea bear behaviour: flops helplessly on land, hunts prey within 16 blocks while in water,
 * swims away from a circle point for a while and bites at close range.
 */
final class SeaBear {

    private final AnimalBrain animal;

    private final ThreadLocalRandom random = ThreadLocalRandom.current();

    private int nextBite;

    private int nextWarn;

    private int circleUntil;

    private Location circle;

    SeaBear(AnimalBrain animal) {
        this.animal = animal;
    }

    String status() {
        Location position = this.animal.mob.getLocation();
        if (!this.animal.mob.isInWater()) {
            return "беспомощно бьётся на суше";
        }
        // Circling lasts while the brain's tick counter is below circleUntil.
        if (this.animal.ticks < this.circleUntil) {
            return "кружит у круга";
        }
        return target(position, 16) != null ? "преследует добычу" : "плавает";
    }

    void tick(Location position) {
        if (this.animal.exhibit() || !this.animal.mob.hasAI()) {
            return;
        }
        // Stranded on land: flop about randomly
        if (!this.animal.mob.isInWater()) {
            // From the ground, a random sideways hop of up to 0.2 with a 0.42 upward push. Fall
            // distance is reset so the flops never build up fall damage.
            if (this.animal.mob.isOnGround()) {
                this.animal.mob.setVelocity(
                        new Vector(this.random.nextFloat(-0.2F, 0.2F), 0.42D, this.random.nextFloat(-0.2F, 0.2F)));
            }
            this.animal.mob.setRotation(this.random.nextFloat(0F, 360F), 0F);
            this.animal.mob.setFallDistance(0F);
            return;
        }
        // While circling, swim away from the circle point
        if (this.animal.ticks < this.circleUntil) {
            avoid(position);
            return;
        }
        LivingEntity target = target(position, 16);
        if (target == null) {
            // An idle drift every 70 ticks, with a slight downward push.
            if (this.animal.ticks % 70 == 0) {
                this.animal.mob.setVelocity(new Vector(
                        this.random.nextFloat(-0.09F, 0.09F), -0.005D, this.random.nextFloat(-0.09F, 0.09F)));
            }
            return;
        }
        Location targetPosition = target.getLocation();
        double distance = position.distance(targetPosition);
        if (this.animal.mob.hasLineOfSight(target)) {
            this.animal.mob.lookAt(target, 60F, 40F);
        }
        // Beyond 3.4 blocks it swims closer; within that range it bites.
        if (distance > 3.4D) {
            // Swim towards the target, aiming slightly above its feet
            Vector toTarget = targetPosition.add(0D, 0.4D, 0D).toVector()
                    .subtract(position.toVector());
            // Skips normalising a near-zero vector when the target overlaps the aim point.
            if (toTarget.lengthSquared() > 1.0E-4) {
                this.animal.mob.setVelocity(toTarget.normalize().multiply(0.24D));
            }
        } else if (this.animal.ticks >= this.nextBite) {
            // Bite, then wait 10-20 ticks before the next one
            target.damage(6D, this.animal.mob);
            // nextInt excludes its upper bound, so the wait is 10 to 19 ticks.
            this.nextBite = this.animal.ticks + this.random.nextInt(10, 20);
            AnimalBrain.play(position, "alexsmobs:grizzly_bear_idle", 0.8F);
        }
        // A 1-in-600 chance per tick, and at most once every 600 ticks.
        if (this.animal.ticks >= this.nextWarn && this.random.nextInt(600) == 0) {
            AnimalBrain.play(position, "alexsmobs:grizzly_bear_idle", 1F);
            this.nextWarn = this.animal.ticks + 600;
        }
    }

    /**
     * Remembers a point to swim away from for the next 100-200 ticks.
     */
    void circle(Location position) {
        this.circle = position.clone();
        // Lasts 100 to 199 ticks, because the upper bound is exclusive.
        this.circleUntil = this.animal.ticks + this.random.nextInt(100, 200);
    }

    private void avoid(Location position) {
        // Steering happens only every 20 ticks; the velocity carries over in between.
        if (this.animal.ticks % 20 != 0) {
            return;
        }
        if (this.circle == null) {
            // Without a point, circling ends at once.
            this.circleUntil = 0;
            return;
        }
        Vector fromCircle = position.toVector().subtract(this.circle.toVector());
        fromCircle.setY(0);
        // When it sits on the point, it picks a random horizontal direction instead.
        if (fromCircle.lengthSquared() < 1.0E-3) {
            fromCircle = new Vector(this.random.nextFloat(-1F, 1F), 0F, this.random.nextFloat(-1F, 1F));
        }
        fromCircle.normalize().multiply(0.2D);
        // Only move when the spot ahead is water
        if (WaterHabitat.water(position.clone().add(fromCircle.clone().multiply(5)).getBlock())) {
            this.animal.mob.setVelocity(fromCircle.setY(-0.01D));
        }
    }

    private LivingEntity target(Location anchor, int range) {
        // The box reaches range×0.6 vertically, 9.6 for 16. It excludes animals with a brain,
        // parts, sombrero wearers and creative or spectator players, then returns the nearest.
        return anchor.getWorld().getNearbyEntitiesByType(LivingEntity.class, anchor, range, range * 0.6D, range,
                entity -> entity != this.animal.mob && entity.isValid() && !entity.isDead()
                        && !this.animal.owner.part(entity) && this.animal.owner.brain(entity) == null
                        && !sombrero(entity)
                        && !(entity instanceof Player player && (player.getGameMode() == GameMode.CREATIVE
                                || player.getGameMode() == GameMode.SPECTATOR))).stream()
                .filter(entity -> !(entity instanceof Player) || !sombrero(entity))
                .min(java.util.Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(anchor)))
                .orElse(null);
    }

    /**
     * Any leather helmet counts.
     */
    private static boolean sombrero(LivingEntity entity) {
        return entity.getEquipment() != null && entity.getEquipment().getHelmet() != null
                && entity.getEquipment().getHelmet().getType() == org.bukkit.Material.LEATHER_HELMET;
    }
}
