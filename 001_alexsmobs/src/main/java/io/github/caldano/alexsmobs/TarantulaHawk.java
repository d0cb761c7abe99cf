/*
 * Drives a tameable wasp-like mob each tick: it hunts the nearest eligible living entity, circles
 * it at a distance, then closes in to sting and may switch into a short burying phase. Owner, sit
 * and burying flags live in fields and are mirrored into the mob's persistent data by store(),
 * which the constructor reads back. Taming, sit toggling and flower healing go through interact(),
 * while status() reports the current mode from the same flags and timers.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class TarantulaHawk {
    private static final NamespacedKey OWNER = Items.key("hawk_owner");
    private static final NamespacedKey SIT = Items.key("hawk_sit");
    private static final NamespacedKey BURY = Items.key("hawk_bury");
    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private UUID owner;
    private boolean sitting;
    private boolean burying;
    private boolean flying;
    /**
     * The tick fields below are compared against brain.ticks, so each one holds an absolute tick
     * deadline.
     */
    private int orbitUntil;
    private int nextBite;
    private int stingUntil;
    private int nextOrbit;
    private Vector orbit;
    private Location buried;

    /**
     * Restores state from persistent data, and a malformed owner string falls back to no owner.
     * Gravity is switched back on for a live non-exhibit mob. A saved sit order turns AI off, so
     * tick() stays idle until interact() clears it.
     */
    TarantulaHawk(AnimalBrain brain) {
        this.brain = brain;
        PersistentDataContainer data = this.brain.mob.getPersistentDataContainer();
        String id = data.get(OWNER, PersistentDataType.STRING);
        try { owner = id == null ? null : UUID.fromString(id); } catch (IllegalArgumentException ignoredBadData) { owner = null; }
        sitting = data.has(SIT, PersistentDataType.BYTE);
        burying = data.has(BURY, PersistentDataType.BYTE);
        if (!this.brain.exhibit() && this.brain.mob.hasAI() && !this.brain.mob.hasGravity()) this.brain.mob.setGravity(true);
        flying = false;
        if (sitting && !this.brain.exhibit()) this.brain.mob.setAI(false);
    }

    float wings() { return flying ? 1 : 0; }
    boolean sitting() { return sitting; }
    boolean burying() { return burying; }
    /**
     * Checks run in priority order, so a sitting mob reports sitting even while burying or
     * stinging. stingUntil keeps the stinging label for 10 ticks after each hit.
     */
    String status() {
        if (sitting) return "сидит по приказу";
        if (burying) return "тащит добычу в песок";
        if (brain.ticks < stingUntil) return "жалит";
        if (flying) return "парит";
        return target(brain.mob.getLocation(), 10) == null ? "идёт по песку" : "кружит над добычей";
    }

    /**
     * Each flag is kept as the presence of a byte key, and a cleared flag removes its key rather
     * than writing zero.
     */
    void store() {
        if (brain.exhibit()) return;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        if (owner == null) data.remove(OWNER); else data.set(OWNER, PersistentDataType.STRING, owner.toString());
        if (sitting) data.set(SIT, PersistentDataType.BYTE, (byte) 1); else data.remove(SIT);
        if (burying) data.set(BURY, PersistentDataType.BYTE, (byte) 1); else data.remove(BURY);
    }

    /**
     * prey is looked up before the burying check, but the burying branch does not use it.
     */
    void tick(Location current) {
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        if (sitting) {
            brain.halt();
            if (flying) flying = false;
            return;
        }
        LivingEntity prey = target(current, 16);
        if (burying) {
            carrySand(current);
            return;
        }
        if (prey != null && brain.ticks >= nextBite) {
            double d = current.distance(prey.getLocation());
            // Beyond 3.2 blocks the mob circles. Within that range it stings.
            if (d > 3.2) {
                flying = true;
                // A new orbit point is picked every 22 ticks, and a velocity of 0.3 toward it is
                // reapplied on every tick in between.
                if (brain.ticks >= nextOrbit || orbit == null) {
                    orbit = orbitPoint(prey, current);
                    nextOrbit = brain.ticks + 22;
                }
                if (orbit != null) {
                    Vector dir = orbit.clone().subtract(current.toVector()).normalize().multiply(.3);
                    brain.mob.setVelocity(dir);
                }
                brain.mob.lookAt(prey, 70, 40);
                nextOrbit = Math.min(nextOrbit, brain.ticks + 22);
            } else {
                flying = false;
                brain.mob.setVelocity(new Vector(0, -.18, 0));
                prey.damage(5, brain.mob);
                // nextInt's upper bound is exclusive, so the next sting comes 24 to 43 ticks
                // later.
                nextBite = brain.ticks + random.nextInt(24, 44);
                stingUntil = brain.ticks + 10;
                brain.mob.getWorld().spawnParticle(Particle.CRIT, current.clone().add(0, 1, 0), 6, .16, .16, .16, .02);
                // Only prey narrower than 1.4 blocks starts burying. The nudge of 0.1 lifts the
                // prey slightly.
                if (prey.getWidth() < 1.4) {
                    buried = prey.getLocation();
                    burying = true;
                    prey.setVelocity(new Vector(0, .1, 0));
                }
            }
            if (brain.ticks % 60 == 0) AnimalBrain.play(current, "alexsmobs:tarantula_hawk_wing", .5F);
            return;
        }
        // Once the cooldown has passed with no prey in range, the flying flag drops. While it is
        // clear, a mob in the air is pulled down at -0.22 per tick.
        if (brain.ticks >= nextBite) flying = false;
        if (!brain.mob.isOnGround() && !flying) brain.mob.setVelocity(brain.mob.getVelocity().setY(-.22));
    }

    /**
     * Burying ends on the next tick divisible by 40, so it lasts at most 40 ticks. A start at tick
     * 85 ends at tick 120. Sand particles appear every 20 ticks, and only while the block below is
     * sand.
     */
    private void carrySand(Location current) {
        if (current.getBlock().getRelative(0, -1, 0).getType().isSolid() && current.getBlock().getRelative(0, -1, 0).getType() == Material.SAND && brain.ticks % 20 == 0) {
            brain.mob.getWorld().spawnParticle(Particle.BLOCK, current.clone().add(0, .2, 0), 8, .3, .1, .3, .02, Material.SAND.createBlockData());
        }
        if (brain.ticks % 40 == 0) burying = false;
    }

    /**
     * Picks a random point 6 to 9 blocks out from the prey's top and 1.2 higher. If that block is
     * not passable, it uses the point radius blocks from the mob along the line toward the prey's
     * top. With the mob 10 blocks away and radius 7, that point lies 3 blocks short of the prey.
     */
    private Vector orbitPoint(LivingEntity prey, Location current) {
        double angle = random.nextDouble(0, Math.PI * 2);
        double radius = 6 + random.nextDouble(0, 3);
        Location center = prey.getLocation().add(0, prey.getHeight(), 0);
        Location candidate = center.clone().add(Math.cos(angle) * radius, 1.2, Math.sin(angle) * radius);
        if (!candidate.getBlock().isPassable()) return current.toVector().add(center.toVector().subtract(current.toVector()).normalize().multiply(radius));
        return candidate.toVector();
    }

    /**
     * The search box is range wide horizontally and 0.6 times range vertically. Other managed
     * animals, creative and spectator players, and the owner are skipped, and the nearest by
     * squared distance wins.
     */
    private LivingEntity target(Location current, int range) {
        return current.getWorld().getNearbyEntitiesByType(LivingEntity.class, current, range, range * .6, range, entity ->
                        entity != brain.mob && entity.isValid() && !entity.isDead() && !brain.owner.part(entity)
                                && brain.owner.brain(entity) == null && (!(entity instanceof Player player)
                                || player.getGameMode() != GameMode.CREATIVE && player.getGameMode() != GameMode.SPECTATOR)
                                && (owner == null || !(entity instanceof Player player) || !owner.equals(player.getUniqueId()))).stream()
                .min(Comparator.comparingDouble(entity -> entity.getLocation().distanceSquared(current))).orElse(null);
    }

    boolean interact(Player player, ItemStack stack) {
        brain.owner.items.id(stack);
        // An untamed mob only reacts to flowers. Each one has a 1 in 3 chance to tame and is used
        // up outside creative whether or not taming succeeds.
        if (owner == null) {
            if (!stack.getType().isItem() || !Tag.FLOWERS.isTagged(stack.getType())) return false;
            if (random.nextInt(3) == 0) {
                owner = player.getUniqueId();
                store();
                brain.mob.getWorld().spawnParticle(Particle.HEART, brain.mob.getLocation().add(0, 1, 0), 5, .2, .2, .2, 0);
                player.sendActionBar(Component.text(brain.species.nameRu() + ": " + "приручён"));
            } else brain.mob.getWorld().spawnParticle(Particle.SMOKE, brain.mob.getLocation().add(0, 1, 0), 4, .2, .2, .2, 0);
            if (player.getGameMode() != GameMode.CREATIVE) stack.subtract(1);
            return true;
        }
        if (!owner.equals(player.getUniqueId())) return false;
        // An empty hand toggles sit and turns AI off while sitting, and exhibits stay without AI.
        if (stack.getType() == Material.AIR || stack.isEmpty()) {
            sitting = !sitting;
            brain.mob.setAI(!sitting && !brain.exhibit());
            player.sendActionBar(Component.text(brain.species.nameRu() + ": " + (sitting ? "сидеть" : "свободен")));
            store();
            return true;
        }
        // A flower heals 4 only when health is below the species maximum, and the result is capped
        // at that maximum.
        if (Tag.FLOWERS.isTagged(stack.getType()) && brain.mob.getHealth() < brain.species.health) {
            brain.mob.setHealth(Math.min(brain.species.health, brain.mob.getHealth() + 4));
            if (player.getGameMode() != GameMode.CREATIVE) stack.subtract(1);
            return true;
        }
        return false;
    }
}
