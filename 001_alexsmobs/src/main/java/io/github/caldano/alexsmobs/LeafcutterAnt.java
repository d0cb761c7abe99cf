/*
 * Drives one leafcutter ant mob's foraging, the queen's egg laying and its response to being fed a
 * pupa. The constructor restores state from the mob's persistent data, tick advances the forage
 * and egg timers against the brain's tick counter, and store writes the state back. Leaf carrying
 * is a countdown of ticks that forage refills only when it has reached zero. feed heals nearby
 * ants, pulls the queen's next egg forward and saves immediately.
 */
package io.github.caldano.alexsmobs;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Leafcutter ant behaviour: foraging for leaves, queen egg laying and pupa feeding. */
final class LeafcutterAnt {
    private static final NamespacedKey QUEEN = Items.key("ant_queen");
    private static final NamespacedKey LEAF = Items.key("ant_leaf");
    private static final NamespacedKey LEAF_COLOR = Items.key("ant_leaf_color");
    private static final NamespacedKey FEED = Items.key("ant_feeds");
    /**
     * Indexed by leafColor, so only these three kinds map to their own colour value; any other
     * leaf type is stored as colour 0.
     */
    private static final Material[] LEAF_MATERIALS = {Material.OAK_LEAVES, Material.JUNGLE_LEAVES, Material.ACACIA_LEAVES};
    private final AnimalBrain brain;
    /**
     * Not stored: the random generator of whichever thread constructs the ant.
     */
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private boolean queen;
    private int leafTicks;
    private int leafColor;
    private int feeds;
    private int nextForage;
    private int nextEgg;
    private Material leafKind;

    LeafcutterAnt(AnimalBrain brain) {
        this.brain = brain;
        var data = brain.mob.getPersistentDataContainer();
        queen = data.has(QUEEN, PersistentDataType.BYTE);
        // Stored values are clamped on load, so leafColor is always a valid index into
        // LEAF_MATERIALS for the next line.
        leafTicks = Math.max(0, data.getOrDefault(LEAF, PersistentDataType.INTEGER, 0));
        leafColor = Math.clamp(data.getOrDefault(LEAF_COLOR, PersistentDataType.INTEGER, 0), 0, 2);
        feeds = Math.clamp(data.getOrDefault(FEED, PersistentDataType.INTEGER, 0), 0, 25);
        leafKind = LEAF_MATERIALS[leafColor];
        // Spreads first forage attempts 40 to 119 ticks after construction so that ants loaded
        // together do not all search on the same tick.
        nextForage = brain.ticks + random.nextInt(40, 120);
        nextEgg = random.nextInt(600, 1400);
    }

    boolean queen() { return queen; }
    /**
     * Maps the remaining carry ticks to 0..1; forage sets 14 ticks, so this reads 1.0 for the
     * first ticks and then falls, e.g. 6 ticks left gives 0.5.
     */
    float leaf() { return Math.clamp(leafTicks / 12.0f, 0.0f, 1.0f); }
    String status() {
        // Carrying a leaf takes precedence over the queen state, which takes precedence over the
        // forage timer.
        if (leaf() > 0.0f) return "несёт лист";
        if (queen) return "королева откладывает яйца";
        return brain.ticks < nextForage ? "бежит по цепочке" : "ищет листву";
    }

    /**
     * Exhibit mobs keep nothing; the queen key is only ever written here, never removed.
     */
    void store() {
        if (brain.exhibit()) return;
        var data = brain.mob.getPersistentDataContainer();
        if (queen) data.set(QUEEN, PersistentDataType.BYTE, (byte)1);
        data.set(LEAF, PersistentDataType.INTEGER, leafTicks);
        data.set(LEAF_COLOR, PersistentDataType.INTEGER, leafColor);
        data.set(FEED, PersistentDataType.INTEGER, feeds);
    }

    void tick(Location at) {
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        // The carry countdown runs every tick, while new leaves are only sought at forage times.
        if (leafTicks > 0) leafTicks--;
        if (brain.ticks >= nextForage) {
            nextForage = brain.ticks + random.nextInt(50, 140);
            // The forage timer is rescheduled even while carrying, so an ant holding a leaf skips
            // that attempt instead of queuing it.
            if (leafTicks <= 0) forage(at);
        }
        if (queen && brain.ticks >= nextEgg) {
            // Eggs follow every 1200 to 2399 ticks; feed can pull the next one forward.
            nextEgg = brain.ticks + random.nextInt(1_200, 2_400);
            brain.mob.getWorld().dropItemNaturally(at.clone().add(0, 0.2, 0), brain.owner.items.make("leafcutter_ant_pupa"));
            brain.mob.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at.clone().add(0, .3, 0), 4, .2, .1, .2, 0);
        }
        if (brain.mob.getWorld().getDifficulty() != Difficulty.PEACEFUL) return;
    }

    private void forage(Location at) {
        World world = at.getWorld();
        // Up to ten random probes in a 13 by 13 area from one block below to two above the ant;
        // the first acceptable leaf block ends the search.
        for (int i = 0; i < 10; i++) {
            int x = at.getBlockX() + random.nextInt(-6, 7);
            int z = at.getBlockZ() + random.nextInt(-6, 7);
            int y = at.getBlockY() + random.nextInt(-1, 3);
            // Probes in unloaded chunks are skipped rather than triggering a chunk load.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            Block block = world.getBlockAt(x, y, z);
            if (!Tag.LEAVES.isTagged(block.getType())) continue;
            var below = block.getRelative(0, -1, 0);
            // A leaf block is accepted when it rests on something solid or has air above it.
            if (!below.getType().isSolid() && !block.getRelative(0, 1, 0).getType().isAir()) {
                continue;
            }
            leafKind = block.getType();
            // indexOf gives -1 for leaves outside LEAF_MATERIALS, e.g. spruce, which the clamp
            // turns into colour 0 while leafKind keeps the real block type.
            leafColor = Math.clamp(Arrays.asList(LEAF_MATERIALS).indexOf(leafKind), 0, 2);
            leafTicks = 14;
            // One take in five also breaks the leaf block, and only when the mob griefing rule
            // allows it.
            if (random.nextFloat() < .2f && world.getGameRuleValue(GameRules.MOB_GRIEFING)) block.breakNaturally();
            return;
        }
    }

    boolean feed(Player player, ItemStack item) {
        // Only the pupa item is accepted; returning false lets other handling proceed.
        if (!"leafcutter_ant_pupa".equals(brain.owner.items.id(item))) return false;
        feeds = Math.min(25, feeds + 1);
        var at = brain.mob.getLocation();
        for (var other : at.getWorld().getNearbyEntitiesByType(LivingEntity.class, at, 8, 4, 8,
                e -> brain.owner.speciesOrPart(e) == Species.LEAFCUTTER_ANT)) {
            // Heals every ant within 8 by 4 by 8 blocks by 2, capped at this ant's species maximum
            // health, and clears their attack target.
            other.setHealth(Math.min(other.getHealth() + 2, brain.species.health));
            if (other instanceof Animals animals) animals.setTarget(null);
        }
        // A fed queen lays within the next 20 ticks unless an egg was already due sooner.
        if (queen) nextEgg = Math.min(nextEgg, brain.ticks + 20);
        store();
        if (player.getGameMode() != GameMode.CREATIVE) item.subtract(1);
        return true;
    }
}
