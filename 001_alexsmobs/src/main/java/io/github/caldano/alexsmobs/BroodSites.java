/*
 * Tracks triops egg sites: each is a persistent Interaction entity in an air block above water,
 * tagged and stamped with a hatch game time, and paired with a non-persistent ItemDisplay that
 * shows it. place creates a site, load and unload keep the in-memory index in step with entities
 * coming and going, breakBy handles a player breaking one, and tick hatches due sites into baby
 * triops through the herd. The index holds at most one site per block cell, and stop drops every
 * visual and clears it.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

final class BroodSites {
    /**
     * Stores the absolute world game time at which the site hatches.
     */
    private static final NamespacedKey HATCH = Items.key("triops_hatch_at");
    private static final String TAG = "alexsmobs.triops_eggs";

    /**
     * Record equality on world UID plus block coordinates lets two lookups of the same block hit
     * the same index entry.
     */
    private record Cell(UUID world, int x, int y, int z) {
        static Cell of(Block block) {
            return new Cell(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
    }

    private record Site(Interaction body, ItemDisplay visual) {
    }

    private final Herd herd;
    private final Map<Cell, Site> index = new HashMap<>();

    BroodSites(Herd herd) {
        this.herd = herd;
    }

    /**
     * A site needs an empty (air) block whose block below counts as water for WaterHabitat.
     */
    private static boolean supported(Block block) {
        return block.getType().isAir() && WaterHabitat.water(block.getRelative(BlockFace.DOWN));
    }

    boolean free(Block block) {
        return supported(block) && !index.containsKey(Cell.of(block));
    }

    /**
     * Hatch time is the current game time plus nextInt(3600, 12001), that is 3600 to 12000 ticks
     * inclusive; at game time 1000 the site hatches between 4600 and 13000.
     */
    boolean place(Block block) {
        if (!free(block)) {
            return false;
        }
        Location at = block.getLocation().add(0.5, 0.0, 0.5);
        Interaction shell = block.getWorld().spawn(at, Interaction.class, body -> {
            body.setPersistent(true);
            body.setInteractionWidth(0.94f);
            body.setInteractionHeight(0.065f);
            body.setResponsive(true);
            body.addScoreboardTag(TAG);
            body.getPersistentDataContainer().set(HATCH, PersistentDataType.LONG, block.getWorld().getGameTime() + ThreadLocalRandom.current().nextInt(3600, 12001));
        });
        if (!shell.isValid()) {
            return false;
        }
        // load can delete the shell again if the cell turns out unfit or taken, so validity is
        // checked a second time.
        load(shell);
        if (!shell.isValid()) {
            return false;
        }
        block.getWorld().playSound(at, "minecraft:block.frogspawn.place", 0.8f, 1.0f);
        return true;
    }

    /**
     * Both the tag and the hatch value are required, so a tagged Interaction without a hatch time
     * is not treated as a site.
     */
    static boolean isSite(Entity entity) {
        return entity instanceof Interaction && entity.getScoreboardTags().contains(TAG) && entity.getPersistentDataContainer().has(HATCH, PersistentDataType.LONG);
    }

    /**
     * Calling load again for an already indexed body returns early without spawning a second
     * visual.
     */
    void load(Entity entity) {
        if (!(entity instanceof Interaction body) || !isSite(body)) {
            return;
        }
        Location at = body.getLocation();
        Block block = at.getBlock();
        Cell cell = Cell.of(block);
        Site old = index.get(cell);
        // A site on an unfit block, or a second site in an occupied cell, is discarded
        if (!supported(block) || (old != null && old.body() != body)) {
            body.remove();
            return;
        }
        if (old != null) {
            return;
        }
        ItemStack shown = ItemStack.of(Material.PAPER);
        shown.editMeta(meta -> meta.setItemModel(Items.key("world/triops_eggs")));
        // The display floats 0.5 above the body and is not saved with the world, so a new one is
        // spawned on every load.
        ItemDisplay visual = at.getWorld().spawn(at.clone().add(0.0, 0.5, 0.0), ItemDisplay.class, display -> {
            display.setItemStack(shown);
            display.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
            display.setDisplayWidth(1.0f);
            display.setDisplayHeight(0.2f);
            display.setViewRange(0.7f);
            display.setPersistent(false);
            display.addScoreboardTag("alexsmobs.render");
        });
        index.put(cell, new Site(body, visual));
    }

    /**
     * The entry is dropped only when it belongs to this exact entity, so unloading a discarded
     * duplicate leaves the real site and its visual alone.
     */
    void unload(Entity entity) {
        if (!isSite(entity)) {
            return;
        }
        Cell cell = Cell.of(entity.getLocation().getBlock());
        Site seen = index.get(cell);
        if (seen != null && seen.body() == entity) {
            index.remove(cell);
            seen.visual().remove();
        }
    }

    private void remove(Site seen) {
        unload(seen.body());
        seen.body().remove();
    }

    /**
     * Spectators cannot break sites, and creative players break them without an item drop.
     */
    void breakBy(Player player, Entity entity) {
        if (!isSite(entity) || player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        Location at = entity.getLocation();
        Site seen = index.get(Cell.of(at.getBlock()));
        if (seen == null || seen.body() != entity) {
            return;
        }
        remove(seen);
        at.getWorld().playSound(at, "minecraft:block.frogspawn.break", 0.8f, 1.0f);
        if (player.getGameMode() != GameMode.CREATIVE) {
            at.getWorld().dropItem(at.clone().add(0.0, 0.2, 0.0), herd.items.make("triops_eggs"));
        }
    }

    void tick() {
        // Iterates over a copy because remove and unload change the index during the loop.
        for (Site seen : new ArrayList<>(index.values())) {
            Location at = seen.body().getLocation();
            World world = at.getWorld();
            if (!seen.body().isValid()) {
                unload(seen.body());
                continue;
            }
            if (!supported(at.getBlock())) {
                remove(seen);
                continue;
            }
            // A missing hatch value defaults to Long.MAX_VALUE, so such a site never hatches.
            long ready = seen.body().getPersistentDataContainer().getOrDefault(HATCH, PersistentDataType.LONG, Long.MAX_VALUE);
            // Hatching waits until herd.available reports room for at least two.
            if (world.getGameTime() < ready || herd.available(world) < 2) {
                continue;
            }
            remove(seen);
            world.playSound(at, "minecraft:block.frogspawn.hatch", 0.8f, 1.0f);
            // Spawns two or three, capped by availability: with 2 available and a roll of 3, two
            // hatch.
            int count = Math.min(herd.available(world), ThreadLocalRandom.current().nextInt(2, 4));
            for (int i = 0; i < count; i++) {
                // Offsets (i - 1) * 0.15 spread the babies along x at -0.15, 0 and 0.15, half a
                // block below the site.
                Animals baby = herd.create(Species.TRIOPS, at.clone().add((i - 1) * 0.15, -0.5, 0.0), true, false, false);
                baby.setAge(-12000);
                herd.add(baby, CreatureSpawnEvent.SpawnReason.EGG);
            }
        }
    }

    /**
     * Only the visuals are removed; the persistent bodies stay in the world and are indexed again
     * by load.
     */
    void stop() {
        for (Site seen : index.values()) {
            seen.visual().remove();
        }
        index.clear();
    }
}
