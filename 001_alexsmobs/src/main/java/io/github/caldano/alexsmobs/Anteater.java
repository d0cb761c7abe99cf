/*
 * Drives an anteater's feeding on each brain tick. Every so often it samples nearby soil for a
 * nest, walks to one in reach and flicks its tongue there, and it bites leafcutter ants that are
 * close and in its line of sight. A feed counter capped at 16 lives in the mob's persistent data:
 * bites and hand feeding raise it, and lick spends it to restore health. tick, lick and tongue all
 * time themselves against brain.ticks, so each deadline field holds an absolute tick.
 */
package io.github.caldano.alexsmobs;

import com.destroystokyo.paper.entity.Pathfinder;

import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/// Муравьед: ищет муравейники в земле и слизывает муравьёв-листорезов рядом.
final class Anteater {
    private static final NamespacedKey FEED = Items.key("anteater_feeds");
    private static final Set<Material> NESTS = Set.of(Material.DIRT, Material.GRASS_BLOCK, Material.PODZOL,
            Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.MYCELIUM);

    private final AnimalBrain brain;

    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Absolute tick until which the tongue is out; tongue() turns the remaining ticks into a 0..1
     * value.
     */
    private int tongueUntil;

    private int eats;
    /**
     * Absolute tick of the next nest scan.
     */
    private int nextScent;

    /**
     * Absolute tick when the bite cooldown ends.
     */
    private int nextBite;
    private int licked;

    /**
     * Standing point on top of a nest block; it is cleared once reached, lost or out of range.
     */
    private Location nest;

    Anteater(AnimalBrain brain) {
        this.brain = brain;

        // The stored count is clamped to 0..16 on load, so an out-of-range value cannot exceed the
        // cap the rest of the class keeps.
        this.eats = Math.clamp(brain.mob.getPersistentDataContainer().getOrDefault(FEED, PersistentDataType.INTEGER, 0), 0, 16);
        // The first nest scan comes 60 to 159 ticks after creation.
        this.nextScent = brain.ticks + random.nextInt(60, 160);
    }

    float tongue() {
        // Remaining tongue ticks divided by 14 and clamped: 7 ticks left gives 0.5, and 14 or more
        // gives 1.
        return Math.clamp((tongueUntil - brain.ticks) / 14f, 0f, 1f);
    }

    /**
     * Checks run in priority order, so an active tongue hides walking and the bite cooldown.
     */
    String status() {
        if (tongue() > 0f) return "слизывает муравьёв";
        if (nest != null) return "идёт к муравейнику";
        if (brain.ticks < nextBite) return "грызёт добычу";
        return eats > 0 ? "сытый, бродит" : "вынюхивает";
    }

    void tick(Location ground) {
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        // While the tongue is out, the mob stands still and nothing else is evaluated.
        if (tongue() > 0f) {

            brain.halt();
            return;
        }

        // A scan runs every 80 to 199 ticks; a failed scan clears the current nest.
        if (brain.ticks >= nextScent) {
            nextScent = brain.ticks + random.nextInt(80, 200);
            nest = findNest(ground);
        }

        if (nest != null) {
            // Squared distance 26 is about 5.1 blocks, so a nest sampled farther than that is
            // dropped on the same tick. Below 4.2 (about 2.05 blocks) the anteater has arrived and
            // starts a 22 to 35 tick lick.
            if (!sameLoadedWorld(ground, nest) || ground.distanceSquared(nest) > 26) {
                nest = null;
            } else if (ground.distanceSquared(nest) < 4.2) {
                brain.halt();
                tongueUntil = brain.ticks + random.nextInt(22, 36);
                licked = 0;
                nest = null;
                return;
            } else {
                Pathfinder path = brain.mob.getPathfinder();
                // A path is requested only when none is active. Returning here skips biting while
                // walking.
                if (!path.hasPath()) path.moveTo(nest, 0.75);
                return;
            }
        }

        // Takes any one ant in a 2.2 by 1.5 by 2.2 box around the ground point; the anteater
        // itself and dead or invalid entities are excluded.
        if (brain.ticks >= nextBite) {
            LivingEntity forager = ground.getWorld().getNearbyEntitiesByType(
                    LivingEntity.class, ground, 2.2, 1.5, 2.2,
                    live -> live != brain.mob && live.isValid() && !live.isDead()
                            && brain.owner.speciesOrPart(live) == Species.LEAFCUTTER_ANT).stream().findFirst().orElse(null);
            if (forager != null && brain.mob.hasLineOfSight(forager)) {
                forager.damage(4, brain.mob);
                // An 18-tick bite cooldown, with a 12-tick tongue flick.
                nextBite = brain.ticks + 18;
                tongueUntil = brain.ticks + 12;
                // A bite adds one feed, up to 16, and is persisted at once.
                eats = Math.min(16, eats + 1);
                brain.mob.getPersistentDataContainer().set(FEED, PersistentDataType.INTEGER, eats);
            }
        }
        if (brain.ticks % 20 == 0 && tongueUntil > 0 && licked < 3) {

            licked++;
        }
    }

    void lick() {
        // Runs on every 18th tick, and only while food remains. Each run heals 2 up to species
        // health, so 16 feeds last 288 ticks and restore up to 32 health.
        if (brain.ticks % 18 != 0 || eats <= 0) return;
        brain.mob.getWorld().spawnParticle(Particle.ITEM, brain.mob.getLocation().add(0, 0.5, 0), 4, 0.18, 0.1, 0.18, 0.02, new ItemStack(Material.MUD));
        if (brain.mob.getHealth() < brain.species.health) brain.mob.setHealth(Math.min(brain.species.health, brain.mob.getHealth() + 2));
        // The stored value is written after every use, so storage matches the live count.
        eats = Math.max(0, eats - 1);
        brain.mob.getPersistentDataContainer().set(FEED, PersistentDataType.INTEGER, eats);
    }

    boolean feed(Player player, ItemStack hand) {
        // Returning false for non-insect items lets the caller handle the interaction some other
        // way.
        if (!Species.insect(brain.owner.items.id(hand))) return false;

        // Hand feeding counts as two bites, still capped at 16.
        eats = Math.min(16, eats + 2);
        brain.mob.getPersistentDataContainer().set(FEED, PersistentDataType.INTEGER, eats);
        brain.mob.getWorld().spawnParticle(Particle.HEART, brain.mob.getLocation().add(0, 0.6, 0), 3, 0.16, 0.14, 0.16, 0);
        if (player.getGameMode() != GameMode.CREATIVE) hand.subtract(1);
        return true;
    }

    private static boolean sameLoadedWorld(Location here, Location there) {
        // Shifting block coordinates right by 4 gives chunk coordinates, so the target's chunk
        // must be loaded and in the same world.
        return here.getWorld() == there.getWorld() && there.getWorld().isChunkLoaded(there.getBlockX() >> 4, there.getBlockZ() >> 4);
    }

    private Location findNest(Location ground) {
        World world = ground.getWorld();
        // Takes twelve random samples within 12 blocks horizontally and 3 vertically, skipping
        // unloaded chunks before any block is read. A hit returns the centre of the top face of a
        // soil block with two passable blocks above it; if all samples fail, the result is null.
        for (int index = 0; index < 12; index++) {
            int x = ground.getBlockX() + random.nextInt(-12, 13);
            int z = ground.getBlockZ() + random.nextInt(-12, 13);
            int y = ground.getBlockY() + random.nextInt(-3, 4);
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Block floor = world.getBlockAt(x, y, z);
            if (NESTS.contains(floor.getType()) && world.getBlockAt(x, y + 1, z).isPassable()
                    && world.getBlockAt(x, y + 2, z).isPassable()) return new Location(world, x + .5, y + 1, z + .5);
        }
        return null;
    }
}
