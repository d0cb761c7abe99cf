/*
 * Runs the behaviour of a mob that carries up to five fungi of one kind, kept in fields and
 * mirrored into the mob's persistent data by store() so that they survive reloads. Players can
 * feed it matching fungi, shear them off one at a time, or feed it a poisonous potato to make it
 * swell. Each tick it may forage dropped fungi, scan for a planted copy of its fungus, and aim a
 * particle beam at it; after about 200 beam ticks it bone-meals or spreads that plant and spends
 * one fungus. A full adult's death, or the end of a swelling in mode 2, triggers a pulse that
 * rewrites biomes and converts the nearby ground.
 */
package io.github.caldano.alexsmobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockShearEntityEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

final class Mungus {
    /**
     * Each kind ties the plant item and block it carries, the ground a death pulse spreads, and
     * the biome a pulse writes; the visual stack uses an item model named after the plant's key.
     */
    enum Fungus {
        BROWN(Material.BROWN_MUSHROOM, Material.MYCELIUM, Biome.MUSHROOM_FIELDS),
        RED(Material.RED_MUSHROOM, Material.MYCELIUM, Biome.MUSHROOM_FIELDS),
        CRIMSON(Material.CRIMSON_FUNGUS, Material.CRIMSON_NYLIUM, Biome.CRIMSON_FOREST),
        WARPED(Material.WARPED_FUNGUS, Material.WARPED_NYLIUM, Biome.WARPED_FOREST);

        final Material plant;
        final Material ground;
        final Biome biome;
        private final ItemStack visual;

        Fungus(Material plant, Material ground, Biome biome) {
            this.plant = plant;
            this.ground = ground;
            this.biome = biome;
            visual = ItemStack.of(plant);
            visual.editMeta(m -> m.setItemModel(Items.key("rig/mungus/flora/" + plant.getKey().getKey())));
        }

        /**
         * Linear search over the four kinds; any other material, including air, yields null, which
         * the rest of the class reads as carrying nothing.
         */
        static Fungus match(Material type) {
            for (Fungus fungus : values()) {
                if (fungus.plant == type) {
                    return fungus;
                }
            }
            return null;
        }
    }

    private static final NamespacedKey TYPE = Items.key("mungus_fungus");
    private static final NamespacedKey COUNT = Items.key("mungus_count");
    private static final NamespacedKey ALT = Items.key("mungus_alt");
    /**
     * The stored key names differ from the fields they hold: WAIT stores wait, BLOCK_BLAST stores
     * quietDeath and REVERT stores restore.
     */
    private static final NamespacedKey WAIT = Items.key("mungus_beam");
    private static final NamespacedKey SPORE = Items.key("mungus_spore_timer");
    private static final NamespacedKey TARGET = Items.key("mungus_target");
    private static final NamespacedKey BLOCK_BLAST = Items.key("mungus_explosion_disabled");
    private static final NamespacedKey REVERT = Items.key("mungus_revert");
    private static final Set<Material> OVERLAND = Set.of(Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT,
            Material.PODZOL, Material.MYCELIUM);
    private static final Set<Material> NETHER = Set.of(Material.NETHERRACK, Material.WARPED_NYLIUM, Material.CRIMSON_NYLIUM);
    // Offsets ordered outward from the centre: 0, -1, 1, -2, 2, ...
    private static final int[] RINGS = IntStream.rangeClosed(0, 38)
            .map(i -> i % 2 == 0 ? i / 2 : -(i + 1) / 2)
            .toArray();
    /**
     * Particle dust that fades from the first colour to the second, at size 0.85.
     */
    private static final Particle.DustTransition RAY = new Particle.DustTransition(
            Color.fromRGB(13404671),
            Color.fromRGB(16638202),
            0.85F);

    private final AnimalBrain brain;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    private Fungus fungus;
    private int count;
    /**
     * Negative values are a cooldown that counts up to zero; positive values count beam ticks, and
     * the beam completes once this passes 200.
     */
    private int wait;
    private int spores;
    /**
     * Swelling countdown: 20 when a poisonous potato is eaten, 0 when not swelling.
     */
    private int restore;
    private Block target;
    private boolean beam;
    private boolean alt;
    private boolean quietDeath;
    private boolean warpedVictim;
    private int nextSearch = 70;
    private int nextFloor;
    /**
     * Index into the current block scan, or -1 when no scan is running.
     */
    private int search = -1;
    private Location startedAt;
    private Item targetItem;

    /**
     * Rebuilds state from persistent data. A missing type reads as air and maps to no fungus. A
     * stored count is clamped to 0..5 and forced to 0 when the type is unknown. With no stored
     * count, an adult gets a random brown or red type with 0 or 1 fungi, and a baby keeps none.
     * The target is restored only when its three coordinates lie in a loaded chunk. The final
     * store() writes any defaults chosen here.
     */
    Mungus(AnimalBrain brain) {
        this.brain = brain;
        var data = brain.mob.getPersistentDataContainer();
        fungus = Fungus.match(Material.matchMaterial(
                data.getOrDefault(TYPE, PersistentDataType.STRING, "minecraft:air")));
        if (data.has(COUNT)) {
            count = fungus == null
                    ? 0
                    : Math.clamp(data.getOrDefault(COUNT, PersistentDataType.INTEGER, 0), 0, 5);
        } else if (brain.mob.isAdult()) {
            fungus = random.nextBoolean() ? Fungus.BROWN : Fungus.RED;
            count = random.nextInt(2);
        }
        alt = data.getOrDefault(ALT, PersistentDataType.BYTE, (byte) (random.nextBoolean() ? 1 : 0)) != 0;
        wait = Math.clamp(data.getOrDefault(WAIT, PersistentDataType.INTEGER, 0), -1200, 200);
        spores = Math.clamp(data.getOrDefault(SPORE, PersistentDataType.INTEGER, sporeTimer()), 1, 47999);
        restore = Math.clamp(data.getOrDefault(REVERT, PersistentDataType.INTEGER, 0), 0, 20);
        quietDeath = data.getOrDefault(BLOCK_BLAST, PersistentDataType.BYTE, (byte) 0) != 0;
        int[] stored = data.get(TARGET, PersistentDataType.INTEGER_ARRAY);
        if (stored != null && stored.length == 3 && loaded(brain.mob.getWorld(), stored[0], stored[1], stored[2])) {
            target = brain.mob.getWorld().getBlockAt(stored[0], stored[1], stored[2]);
        }
        store();
    }

    static boolean isFungus(ItemStack item) {
        return item != null && Fungus.match(item.getType()) != null;
    }

    /**
     * Accepts a plain fungus item (one the owner's item registry gives no id) that matches the
     * carried kind, or any kind while the count is zero, so kinds never mix.
     */
    boolean food(ItemStack item) {
        return isFungus(item) && brain.owner.items.id(item) == null
                && (count == 0 || Fungus.match(item.getType()) == fungus);
    }

    boolean warped() {
        return fungus == Fungus.WARPED && count == 5;
    }

    boolean beaming() {
        return beam;
    }

    /**
     * Grows as the swelling counts down: restore 20 gives 0, restore 11 gives 5, restore 1 gives
     * 10.
     */
    int swell() {
        return restore == 0 ? 0 : (21 - restore) / 2;
    }

    boolean drip() {
        return brain.mob.getName().toLowerCase(Locale.ROOT).contains("drip");
    }

    String status() {
        // The label is picked by priority: swelling first, then an active beam, then the default,
        // followed by the count out of five.
        return (restore > 0 ? "вздулся · " : beam ? "луч · " : "грибы · ") + count + "/5";
    }

    ItemStack plant() {
        return fungus == null ? null : fungus.visual;
    }

    /**
     * With one fungus only slot 2 or slot 1 shows, depending on alt; with two or more, every index
     * up to the count shows, so a count of 3 shows indices up to 3.
     */
    boolean visibleFungus(int index) {
        return fungus != null && (count == 1 && index == (alt ? 2 : 1)
                || count >= 2 && index <= count);
    }

    /**
     * While this flag is set, died() skips the pulse.
     */
    void startWarpedBite() {
        warpedVictim = true;
    }

    /**
     * A warped outcome makes later deaths quiet for good, and that is persisted at once.
     */
    void endWarpedBite(boolean warped) {
        warpedVictim = false;
        if (warped) {
            quietDeath = true;
            store();
        }
    }

    /**
     * Dead or exhibit mobs are skipped, so their data is never rewritten; a null target removes
     * the key rather than storing a placeholder.
     */
    void store() {
        if (brain.exhibit() || brain.mob.isDead()) {
            return;
        }
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        data.set(TYPE, PersistentDataType.STRING,
                fungus == null ? "minecraft:air" : fungus.plant.getKey().toString());
        data.set(COUNT, PersistentDataType.INTEGER, count);
        data.set(ALT, PersistentDataType.BYTE, (byte) (alt ? 1 : 0));
        data.set(WAIT, PersistentDataType.INTEGER, wait);
        data.set(SPORE, PersistentDataType.INTEGER, spores);
        data.set(BLOCK_BLAST, PersistentDataType.BYTE, (byte) (quietDeath ? 1 : 0));
        data.set(REVERT, PersistentDataType.INTEGER, restore);
        if (target == null) {
            data.remove(TARGET);
        } else {
            data.set(TARGET, PersistentDataType.INTEGER_ARRAY,
                    new int[]{target.getX(), target.getY(), target.getZ()});
        }
    }

    /**
     * Ticks until the next spore drop, 24000 to 47999, which matches the clamp in the constructor.
     */
    private int sporeTimer() {
        return random.nextInt(24000, 48000);
    }

    private boolean grows(World world) {
        // A missing or non-true mobGriefing value counts as off.
        return Boolean.TRUE.equals(world.getGameRuleValue(GameRules.MOB_GRIEFING));
    }

    private void sound(Location location, String key, float volume) {
        location.getWorld().playSound(location, key, SoundCategory.NEUTRAL, volume, 1);
    }

    /**
     * Callers check the five-fungus cap before calling. Only player feeding passes revert, which
     * cancels a swelling; foraging leaves it running.
     */
    private void take(Fungus type, boolean revert) {
        if (revert) {
            restore = 0;
        }
        fungus = type;
        count++;
        Location location = brain.mob.getLocation();
        location.getWorld().playSound(location, Sound.BLOCK_FUNGUS_PLACE, SoundCategory.NEUTRAL, 1, 1);
        store();
    }

    /**
     * Returns true when the click was handled. Shears remove one fungus through the shear event. A
     * poisonous potato starts a 20-tick swelling in an adult. A matching fungus is eaten while the
     * count is under five. Non-creative players lose durability or one item.
     */
    boolean interact(Player player, EquipmentSlot slot, ItemStack held) {
        if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR) {
            return false;
        }
        if (held.getType() == Material.SHEARS && count > 0) {
            // The event starts with one fungus in the drop list, which listeners may change. Count
            // and death are checked again afterwards, because listeners run in between.
            var event = new PlayerShearEntityEvent(player, brain.mob, held, slot,
                    new ArrayList<>(List.of(ItemStack.of(fungus.plant))));
            if (event.callEvent() && count != 0 && !brain.mob.isDead()) {
                shorn(event.getDrops());
                if (player.getGameMode() != GameMode.CREATIVE) {
                    player.getInventory().setItem(slot, held.damage(1, player));
                }
            } else {
                // A cancelled event, or a state that changed during it, still consumes the click,
                // but without a swing or shear damage.
                return true;
            }
        } else if (held.getType() == Material.POISONOUS_POTATO && brain.mob.isAdult()) {
            restore = 20;
            store();
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.getInventory().setItem(slot, held.subtract());
            }
        } else if (food(held) && count < 5) {
            take(Fungus.match(held.getType()), true);
            if (player.getGameMode() != GameMode.CREATIVE) {
                player.getInventory().setItem(slot, held.subtract());
            }
        } else {
            return false;
        }
        player.swingHand(slot);
        return true;
    }

    /**
     * Same flow as player shearing, but the shears are not damaged here; false means nothing was
     * shorn.
     */
    boolean dispenseShear(Block dispenser, ItemStack shears) {
        if (brain.exhibit() || brain.mob.isDead() || count == 0) {
            return false;
        }
        var event = new BlockShearEntityEvent(dispenser, brain.mob, shears,
                new ArrayList<>(List.of(ItemStack.of(fungus.plant))));
        if (!event.callEvent() || brain.mob.isDead() || count == 0) {
            return false;
        }
        shorn(event.getDrops());
        return true;
    }

    /**
     * Drops each non-empty result from the event's possibly edited list. Removing the last fungus
     * clears the kind and the beam and starts a 1200-tick cooldown.
     */
    private void shorn(List<ItemStack> drops) {
        Location location = brain.mob.getLocation();
        location.getWorld().playSound(location, Sound.ENTITY_SHEEP_SHEAR, SoundCategory.NEUTRAL, 1, 1);
        for (ItemStack drop : drops) {
            if (drop != null && !drop.isEmpty()) {
                location.getWorld().dropItemNaturally(location, drop);
            }
        }
        count--;
        if (count == 0) {
            fungus = null;
            clearBeam();
            wait = -1200;
        }
        store();
    }

    /**
     * Damage cancels both the beam and any scan, and restarts the full cooldown.
     */
    void hurt() {
        clearBeam();
        search = -1;
        wait = -1200;
        store();
    }

    private boolean eligible(Item item) {
        return item.isValid() && !item.isDead() && food(item.getItemStack());
    }

    /**
     * Returns true when foraging claims the mob's movement for this tick. A swelling mob is held
     * still. A full, leashed mob, or a world without mobGriefing, never forages. The nearest
     * eligible item within 10 by 5 by 10 blocks is looked up at most every 10 ticks and dropped
     * again if it becomes ineligible, changes world, or ends up more than 15 blocks away.
     */
    boolean driveForage(Location location) {
        if (restore > 0) {
            brain.halt();
            return true;
        }
        if (count >= 5 || brain.mob.isLeashed() || !grows(location.getWorld())) {
            return false;
        }
        if (targetItem == null && brain.ticks >= nextFloor) {
            nextFloor = brain.ticks + 10;
            targetItem = location.getWorld().getNearbyEntitiesByType(
                            Item.class, location, 10, 5, 10, this::eligible).stream()
                    .min(Comparator.comparingDouble(item -> item.getLocation().distanceSquared(location)))
                    .orElse(null);
        }
        if (targetItem == null) {
            return false;
        }
        Location itemAt = targetItem.getLocation();
        if (!eligible(targetItem) || itemAt.getWorld() != location.getWorld() || itemAt.distanceSquared(location) > 225) {
            targetItem = null;
            return false;
        }
        // Eats once within about 1.07 blocks with line of sight. Eligibility is checked again
        // after the pickup event because listeners may change the item. One fungus is taken from
        // the stack, and the entity is removed when it was the last.
        if (itemAt.distanceSquared(location) < 1.15 && brain.mob.hasLineOfSight(targetItem)) {
            ItemStack stack = targetItem.getItemStack();
            var event = new EntityPickupItemEvent(brain.mob, targetItem, stack.getAmount() - 1);
            if (event.callEvent() && eligible(targetItem)) {
                ItemStack eaten = targetItem.getItemStack();
                take(Fungus.match(eaten.getType()), false);
                if (eaten.getAmount() == 1) {
                    targetItem.remove();
                } else {
                    targetItem.setItemStack(eaten.subtract());
                }
            }
            targetItem = null;
            brain.halt();
            return true;
        }
        brain.mob.lookAt(targetItem, 30, 40);
        // A failed path gives the item up, so the next lookup can pick another.
        if (brain.move(itemAt, 1.05)) {
            return true;
        }
        targetItem = null;
        return false;
    }

    /**
     * Walks to the target block's centre until the beam has a clear line, then holds still while
     * it charges; if no path is found, the target is dropped.
     */
    boolean driveBeam(Location location) {
        if (target == null || brain.mob.isLeashed() || !grows(location.getWorld())) {
            return false;
        }
        if (beam) {
            brain.halt();
            return true;
        }
        if (!brain.move(target.getLocation().add(.5, .01, .5), 1)) {
            clearBeam();
            return false;
        }
        return true;
    }

    /**
     * Per-tick driver. Adults drop spores when their timer runs out. A swelling blocks everything
     * else: outside mungus mode 2 it is cancelled at once, otherwise it counts down and its end
     * restores biomes through pulse(). After that comes the beam logic, which stops for panic,
     * love mode, leashing, no mobGriefing, an empty count or a running cooldown.
     */
    void tick(Location location) {
        if (brain.exhibit()) {
            return;
        }
        World world = location.getWorld();
        if (brain.mob.isAdult() && --spores <= 0) {
            world.dropItemNaturally(location, brain.owner.items.make("mungal_spores"));
            spores = sporeTimer();
            store();
        }
        if (restore > 0) {
            if (brain.owner.mungusMode() != 2) {
                restore = 0;
            } else if (--restore == 0) {
                pulse(brain, location, fungus, true);
            }
            clearBeam();
            store();
            return;
        }
        if (brain.ticks % 20 == 0) {
            store();
        }
        if (random.nextInt(1100) == 0) {
            sound(location, "alexsmobs:mungus_idle", .8F);
        }
        if (wait < 0) {
            wait++;
        }
        if (brain.panicking() || brain.mob.isLoveMode() || brain.mob.isLeashed()
                || !grows(world) || count <= 0 || wait < 0) {
            clearBeam();
            search = -1;
            return;
        }
        // A target is dropped if it is unloaded, in another world, no longer the carried plant, or
        // more than 32 blocks away.
        if (target != null
                && (!loaded(world, target.getX(), target.getY(), target.getZ())
                || target.getWorld() != world
                || target.getType() != fungus.plant
                || target.getLocation().distanceSquared(location) > 1024)) {
            clearBeam();
        }
        if (target == null) {
            scanFor(location);
        }
        if (target == null) {
            return;
        }
        // Aims at the block's centre, 0.15 above its base. Fluids and passable blocks are ignored
        // by the trace, and a distance under 0.05 counts as a clear line.
        Location eye = brain.mob.getEyeLocation();
        Location top = target.getLocation().add(.5, .15, .5);
        Vector ray = top.toVector().subtract(eye.toVector());
        double length = ray.length();
        RayTraceResult hit = length < .05
                ? null
                : world.rayTraceBlocks(eye, ray, length, FluidCollisionMode.NEVER, true);
        beam = hit == null || target.equals(hit.getHitBlock());
        // A blocked line loses charged progress but keeps any cooldown.
        if (!beam) {
            if (wait > 0) {
                wait = 0;
            }
            return;
        }
        brain.mob.lookAt(top, 90, 90);
        // The increment happens after the test, so the loop sound plays at wait 0, 20, 40 and so
        // on.
        if (wait++ % 20 == 0) {
            sound(location, "alexsmobs:mungus_laser_loop", .72F);
        }
        // The particle count comes from the eye distance, clamped to 2..90: a length of 6 gives 30
        // steps and 31 particles from the body point to the target.
        if (length > .01 && brain.ticks % 4 == 0 && brain.owner.isInView(brain.mob, location)) {
            Location base = location.clone().add(0, brain.mob.isAdult() ? 1.13 : .555, 0);
            Vector beamRay = top.toVector().subtract(base.toVector());
            int points = Math.min(90, Math.max(2, (int) (length * 5)));
            for (int i = 0; i <= points; i++) {
                world.spawnParticle(Particle.DUST_COLOR_TRANSITION,
                        base.clone().add(beamRay.clone().multiply((double) i / points)),
                        1, 0, 0, 0, 0, RAY);
            }
        }
        if (wait > 200) {
            finish(location);
        }
    }

    /**
     * Wipes beam progress but keeps a negative cooldown running.
     */
    private void clearBeam() {
        target = null;
        beam = false;
        if (wait > 0) {
            wait = 0;
        }
    }

    // Scans an 11-layer box around the start point, spread over several ticks, nearest columns first.
    private void scanFor(Location location) {
        // A new scan starts only once nextSearch is reached, and the next one is scheduled 70 to
        // 219 ticks later. With 39 offsets a layer holds 1521 columns and the box holds 16731, so
        // at 1800 per tick a full scan takes 10 ticks. Layers run from 6 below the start to 4
        // above; index 40, for example, is the bottom layer at x and z offsets -1 and -1. Moving
        // more than 8 blocks from the start, or changing world, abandons the scan.
        if (search < 0) {
            if (brain.ticks < nextSearch) {
                return;
            }
            search = 0;
            startedAt = location.clone();
            nextSearch = brain.ticks + random.nextInt(70, 220);
        }
        int side = RINGS.length;
        int layer = side * side;
        int total = layer * 11;
        World world = location.getWorld();
        if (startedAt.getWorld() != world || startedAt.distanceSquared(location) > 64) {
            search = -1;
            return;
        }
        int end = Math.min(total, search + 1800);
        while (search < end) {
            int y = startedAt.getBlockY() - 6 + search / layer;
            int x = startedAt.getBlockX() + RINGS[search % layer / side];
            int z = startedAt.getBlockZ() + RINGS[search % side];
            if (loaded(world, x, y, z) && world.getBlockAt(x, y, z).getType() == fungus.plant) {
                target = world.getBlockAt(x, y, z);
                search = -1;
                return;
            }
            search++;
        }
        // Reaching the end without a match resets the scan.
        if (search == total) {
            search = -1;
        }
    }

    /**
     * If the change event is denied, the beam ends with a cooldown and no fungus is spent.
     * Otherwise bone meal is applied. If the block did not change type, up to 15 random tries
     * place 2 to 4 copies within -5..4 blocks horizontally and -2..1 vertically, each on air above
     * an occluding block. Either way one fungus is spent and the 1200-tick cooldown starts.
     */
    private void finish(Location location) {
        Block block = target;
        World world = block.getWorld();
        if (!permits(brain, block, block.getType())) {
            clearBeam();
            wait = -1200;
            store();
            return;
        }
        block.applyBoneMeal(BlockFace.UP);
        boolean grew = block.getType() != fungus.plant;
        if (!grew) {
            int more = random.nextInt(2, 5);
            for (int i = 0; i < 15 && more > 0; i++) {
                int x = block.getX() + random.nextInt(-5, 5);
                int y = block.getY() + random.nextInt(-2, 2);
                int z = block.getZ() + random.nextInt(-5, 5);
                if (!loaded(world, x, y, z) || y <= world.getMinHeight()) {
                    continue;
                }
                Block neighbor = world.getBlockAt(x, y, z);
                if (neighbor.getType().isAir()
                        && neighbor.getRelative(BlockFace.DOWN).getType().isOccluding()
                        && change(brain, neighbor, fungus.plant)) {
                    more--;
                }
            }
        }
        sound(location, "alexsmobs:mungus_laser_end", 1);
        if (grew) {
            sound(location, "alexsmobs:mungus_laser_grow", 1);
        }
        count--;
        clearBeam();
        wait = -1200;
        store();
    }

    /**
     * Only a full adult with five fungi pulses, and not when quiet, during a warped bite, or in
     * mungus mode 0. Position and kind are taken at death, and the pulse runs 19 ticks later only
     * if the mob is still dead.
     */
    void died() {
        if (brain.exhibit() || !brain.mob.isAdult()
                || count < 5 || quietDeath || warpedVictim || brain.owner.mungusMode() == 0) {
            return;
        }
        Location location = brain.mob.getLocation();
        Fungus type = fungus;
        brain.owner.after(19, () -> {
            if (brain.mob.isDead()) {
                pulse(brain, location, type, false);
            }
        });
    }

    /**
     * Prefers the world's own biome provider and falls back to the vanilla one.
     */
    static BiomeProvider biomeSource(World world) {
        BiomeProvider value = world.getBiomeProvider();
        return value != null ? value : world.vanillaBiomeProvider();
    }

    /**
     * The explosion is particles and a sound only. Without mobGriefing nothing else changes. In
     * mode 2, the 16-block-tall section holding y has its biome rewritten in 4-block cells; for y
     * = -37, bottom is -48. Restoring reads the provider's biome for every cell first and aborts
     * if any is missing or custom. Only differing cells are set, then the chunk is resent. A
     * restore stops there; a death pulse then converts ground and plants fungi.
     */
    private static void pulse(AnimalBrain brain, Location location, Fungus type, boolean restore) {
        World world = location.getWorld();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        if (!loaded(world, x, y, z)) {
            return;
        }
        world.spawnParticle(Particle.EXPLOSION, location.clone().add(0, .5, 0), 5,
                2.2, .75, 2.2, .04);
        world.playSound(location, Sound.ENTITY_GENERIC_EXPLODE, SoundCategory.NEUTRAL, 1, 1);
        if (!Boolean.TRUE.equals(world.getGameRuleValue(GameRules.MOB_GRIEFING))) {
            return;
        }
        // No carried kind, as after a swelling with nothing carried, falls back to brown.
        Fungus effective = type == null ? Fungus.BROWN : type;
        if (brain.owner.mungusMode() == 2) {
            int chunkX = x >> 4;
            int chunkZ = z >> 4;
            int bottom = y >> 4 << 4;
            if (!new MungusBiomeChangeEvent(brain.mob, chunkX, chunkZ, y >> 4, effective.biome, restore).callEvent()
                    || !world.isChunkLoaded(chunkX, chunkZ)) {
                return;
            }
            var generator = restore ? biomeSource(world) : null;
            int first = Math.max(bottom, world.getMinHeight());
            int last = Math.min(bottom + 16, world.getMaxHeight());
            Biome[] old = restore ? new Biome[64] : null;
            if (restore) {
                int n = 0;
                for (int sx = chunkX << 4; sx < chunkX + 1 << 4; sx += 4) {
                    for (int sz = chunkZ << 4; sz < chunkZ + 1 << 4; sz += 4) {
                        for (int sy = first; sy < last; sy += 4) {
                            Biome saved = generator.getBiome(world, sx, sy, sz);
                            if (saved == null || saved == Biome.CUSTOM) {
                                return;
                            }
                            old[n++] = saved;
                        }
                    }
                }
            }
            int n = 0;
            for (int sx = chunkX << 4; sx < chunkX + 1 << 4; sx += 4) {
                for (int sz = chunkZ << 4; sz < chunkZ + 1 << 4; sz += 4) {
                    for (int sy = first; sy < last; sy += 4) {
                        Biome after = restore ? old[n++] : effective.biome;
                        if (!world.getBiome(sx, sy, sz).equals(after)) {
                            world.setBiome(sx, sy, sz, after);
                        }
                    }
                }
            }
            world.refreshChunk(chunkX, chunkZ);
        }
        if (restore) {
            return;
        }
        // The floor set follows the raw kind, so null picks the overland set, which matches the
        // brown fallback.
        var floors = type == Fungus.WARPED || type == Fungus.CRIMSON ? NETHER : OVERLAND;
        var random = ThreadLocalRandom.current();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    double distance = dx * dx + dy * dy + dz * dz;
                    // Covers a 3.5-block sphere, thinning outward: a cell at squared distance 3 is
                    // kept about 75% of the time, and the centre almost always.
                    if (distance >= 12.25 || random.nextDouble() <= distance / 12.25) {
                        continue;
                    }
                    if (!loaded(world, x + dx, y + dy, z + dz) || y + dy >= world.getMaxHeight() - 1) {
                        continue;
                    }
                    Block floor = world.getBlockAt(x + dx, y + dy, z + dz);
                    Block air = floor.getRelative(BlockFace.UP);
                    // The floor type is read again after a possible conversion, so newly converted
                    // ground can also receive a plant, with a one-in-four chance.
                    if (!air.getType().isOccluding() && floors.contains(floor.getType())) {
                        change(brain, floor, effective.ground);
                    }
                    if (floor.getType().isSolid() && air.getType().isAir() && random.nextInt(4) == 0) {
                        change(brain, air, effective.plant);
                    }
                }
            }
        }
    }

    /**
     * Checks height bounds and chunk state without loading the chunk.
     */
    private static boolean loaded(World world, int x, int y, int z) {
        return y >= world.getMinHeight()
                && y < world.getMaxHeight()
                && world.isChunkLoaded(x >> 4, z >> 4);
    }

    private static boolean permits(AnimalBrain brain, Block block, Material with) {
        return new EntityChangeBlockEvent(brain.mob, block, with.createBlockData()).callEvent();
    }

    /**
     * Returns false when the block already has that type, when the event is denied, or when a
     * listener altered the block during the event.
     */
    private static boolean change(AnimalBrain brain, Block block, Material with) {
        BlockData before = block.getBlockData();
        if (block.getType() == with
                || !permits(brain, block, with)
                || !before.equals(block.getBlockData())) {
            return false;
        }
        block.setType(with);
        return true;
    }
}
