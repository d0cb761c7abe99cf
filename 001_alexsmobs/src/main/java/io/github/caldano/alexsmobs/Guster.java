/*
 * Drives a mob as a sand whirlwind. A stored colour variant picks the skin and the particle type.
 * tick hurts the mob in water, spins particles around it, and bites one nearby living entity at
 * most every 30 ticks. Every 15 ticks, tickLift grabs a nearby entity and pulls it along a rising
 * circle for a random 30 to 59 ticks, while nudging dropped items toward the centre. The lift
 * value, read through lift(), eases from 0 to 1 in steps of 0.08 while a target is held and falls
 * back afterwards.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

final class Guster {
    /**
     * Persistent data key holding the variant, so the chosen colour stays with the entity.
     */
    private static final NamespacedKey VARIANT = Items.key("guster_variant");

    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();

    /** 0 обычный, 1 красный, 2 душевной. */
    private int variant;

    private int nextBite;
    /**
     * Ticks left in the current hold; when it reaches zero the held target is cleared.
     */
    private int lifting;
    private LivingEntity lifted;
    /**
     * Lift progress from 0 to 1. Rising 0.08 per tick, it reaches the cap of 1 after 13 ticks.
     */
    private float lift;

    Guster(AnimalBrain brain) {
        this.brain = brain;
        // A missing value reads as 0 and anything outside 0 to 2 is clamped. The result is then
        // written back, so the key is present after construction.
        variant = Math.clamp(brain.mob.getPersistentDataContainer()
                .getOrDefault(VARIANT, PersistentDataType.INTEGER, 0), 0, 2);
        brain.mob.getPersistentDataContainer().set(VARIANT, PersistentDataType.INTEGER, variant);
        // Live mobs without gravity get it switched on; exhibits and mobs without AI are left as
        // they are.
        if (!brain.exhibit() && brain.mob.hasAI() && !brain.mob.hasGravity()) {
            brain.mob.setGravity(true);
        }
    }

    String skin() {
        return switch (variant) {
            case 1 -> "guster_red";
            case 2 -> "guster_soul";
            default -> "guster";
        };
    }

    float lift() {
        return lift;
    }

    String status() {
        if (lifted != null) return "затягивает добычу в воронку";
        return brain.mob.isInWater() ? "мокнет" : "кружит песок";
    }

    void tick(Location here) {
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        // Гастер не любит воду: в воде получает урон.
        if (brain.mob.isInWaterOrRain() && brain.mob.isInWater()) {
            brain.mob.damage(1.0);
            return;
        }

        // Grabbing and pulling run only every 15 ticks, while the lift counters below update every
        // tick.
        if (brain.ticks % 15 == 0) tickLift(here);
        if (lifting > 0) {
            lifting--;
            lift = Math.min(1f, lift + 0.08f);
            // When the hold runs out the target is released and lift drops straight to 0 instead
            // of easing down.
            if (lifting == 0) {
                lifted = null;
                lift = 0f;
            }
        } else {
            lift = Math.max(0f, lift - 0.08f);
        }

        // Частицы вихря вокруг тела.
        if (brain.ticks % 8 == 0) {
            here.getWorld().spawnParticle(switch (variant) {
                        case 1 -> Particle.DUST;
                        case 2 -> Particle.SOUL;
                        default -> Particle.CLOUD;
                    },
                    here.clone().add(random.nextDouble(-0.7, 0.7), random.nextDouble(0.2, 2.1), random.nextDouble(-0.7, 0.7)),
                    3, 0.1, 0.1, 0.1, 0.0, variant == 1 ? new Particle.DustOptions(Color.RED, 1.0f) : null);
        }

        // nextBite is the brain tick before which no bite happens. It only moves forward after a
        // successful bite, so an empty search retries on the next tick.
        if (brain.ticks < nextBite) return;
        // Targets exclude the mob itself, entities the owner counts as parts, entities with their
        // own brain, and creative or spectator players. The first match from the world query gets
        // 1.0 damage.
        LivingEntity victim = here.getWorld().getNearbyEntitiesByType(LivingEntity.class, here, 2.2, 2.2, 2.2,
                        e -> e != brain.mob && e.isValid() && !e.isDead() && !brain.owner.part(e)
                                && brain.owner.brain(e) == null
                                && !(e instanceof Player p && (p.getGameMode() == GameMode.CREATIVE
                                || p.getGameMode() == GameMode.SPECTATOR)))
                .stream().findFirst().orElse(null);
        if (victim != null) {
            // 0.5 сердца.
            victim.damage(1.0, brain.mob);
            nextBite = brain.ticks + 30;
        }
    }

    private void tickLift(Location here) {
        // A held target is dropped once it is invalid or more than about 5.5 blocks away (squared
        // distance 30).
        if (lifted != null && (!lifted.isValid()
                || brain.mob.getLocation().distanceSquared(lifted.getLocation()) > 30.0)) {
            lifted = null;
            lifting = 0;
        }
        if (lifted == null) {
            // The grab box reaches 1.6 blocks sideways and 1.2 vertically, with the same
            // exclusions as the bite apart from the validity and death checks. A catch sets a
            // random hold of 30 to 59 ticks.
            lifted = here.getWorld().getNearbyEntitiesByType(LivingEntity.class, here, 1.6, 1.2, 1.6,
                            e -> e != brain.mob && !brain.owner.part(e) && brain.owner.brain(e) == null
                                    && !(e instanceof Player p && (p.getGameMode() == GameMode.CREATIVE
                                    || p.getGameMode() == GameMode.SPECTATOR)))
                    .stream().findFirst().orElse(null);
            if (lifted != null) lifting = random.nextInt(30, 60);
        }
        // Предметы рядом подтягиваются к центру воронки.
        for (org.bukkit.entity.Item item : here.getWorld().getNearbyEntitiesByType(
                org.bukkit.entity.Item.class, here, 1.2, 1.2, 1.2)) {
            org.bukkit.util.Vector to = here.toVector().subtract(item.getLocation().toVector());
            // Items almost exactly at the centre are skipped, so normalize never sees a near-zero
            // vector.
            if (to.lengthSquared() > 0.001) {
                item.setVelocity(to.normalize().multiply(0.14).setY(0.08));
            }
        }
        if (lifted != null && lifting > 0) {
            // The target chases a point on a circle around the mob, with the angle driven by the
            // tick counter. Radius and height grow with lift, from 1.0 and 1.4 at lift 0 to 2.2
            // and 2.8 at lift 1. Velocity is 30% of the gap to that point, with Y fixed at 0.1.
            double angle = brain.ticks * -0.25;
            double radius = 1.0 + lift * 1.2;
            org.bukkit.util.Vector delta = here.clone().add(Math.sin(angle) * radius,
                    1.4 + lift * 1.4, Math.cos(angle) * radius).toVector()
                    .subtract(lifted.getLocation().toVector()).multiply(0.30);
            lifted.setVelocity(delta.setY(0.1));
        }
    }
}
