/*
 * Runs the platypus's behaviour each tick: swimming, wandering in water, and digging clay after it
 * is fed redstone, all kept in the mob's persistent data. interact handles the fedora, redstone
 * charges and bucket capture. Bucket capture writes the state onto the bucket item and removes the
 * mob. The static release method rebuilds a mob from those tags. In tick, a charge makes findClay
 * run every 38 ticks, and reward drops items as digging progresses. The swim and dig blends are
 * exposed for display.
 */
package io.github.caldano.alexsmobs;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/** Утконос: плавание, раскопки глины под водой и фетровая шляпа. */
final class Platypus {
    /**
     * Item id passed to the item registry when the filled bucket is built.
     */
    static final String BUCKET = "platypus_bucket";
    /**
     * HAT, CHARGE, PROGRESS and ROLLS live on the mob and are copied to and from the bucket;
     * BUCKET_HP and BUCKET_AGE exist only on the bucket item.
     */
    private static final NamespacedKey HAT = Items.key("platypus_fedora");
    private static final NamespacedKey CHARGE = Items.key("platypus_charge");
    private static final NamespacedKey PROGRESS = Items.key("platypus_dig");
    private static final NamespacedKey ROLLS = Items.key("platypus_rolls");
    private static final NamespacedKey BUCKET_HP = Items.key("platypus_bucket_health");
    private static final NamespacedKey BUCKET_AGE = Items.key("platypus_bucket_age");
    private final AnimalBrain brain;
    /**
     * 0 means uncharged, 1 means fed redstone dust, 2 means fed a redstone block; this value also
     * decides the reward pool.
     */
    private int charged;
    /**
     * Ticks spent digging the current charge; reaching 100 ends the charge.
     */
    private int dug;
    /**
     * Number of reward drops for this charge, from 2 to 6.
     */
    private int rolls;
    private boolean hat;
    /**
     * swim and dig are 0..1 blends that move 0.2 per tick, so a full transition takes 5 ticks.
     */
    private float swim;
    private float dig;
    private Block clay;
    private Location travel;
    /**
     * Countdown to the next clay scan; starting at 0 makes a charged mob scan on its first tick.
     */
    private int search;

    Platypus(AnimalBrain brain) {
        this.brain = brain;
        var data = brain.mob.getPersistentDataContainer();
        // The hat is stored as the presence of a byte key rather than its value.
        hat = data.has(HAT, PersistentDataType.BYTE);
        charged = data.getOrDefault(CHARGE, PersistentDataType.INTEGER, 0);
        dug = data.getOrDefault(PROGRESS, PersistentDataType.INTEGER, 0);
        rolls = data.getOrDefault(ROLLS, PersistentDataType.INTEGER, 0);
    }

    float swim() {
        return swim;
    }

    float dig() {
        return dig;
    }

    String status() {
        // Priority order: active digging beats a pending charge, which beats being in water.
        return dig > .1f ? "роет глину" : charged > 0 ? "ищет глину" : brain.mob.isInWater() ? "плывёт" : "на берегу";
    }

    String variant() {
        String n = brain.mob.customName() == null ? ""
                : PlainTextComponentSerializer.plainText().serialize(brain.mob.customName())
                .toLowerCase(Locale.ROOT);
        // The lowercased plain-text custom name picks the alternate variant; with no name, the
        // empty string never matches.
        return n.contains("perry") || n.contains("перри") ? "platypus_perry" : "platypus";
    }

    boolean hat() {
        return hat;
    }

    boolean drives() {
        // True while swimming or while a clay or travel target is held, including a land walk
        // towards clay.
        return brain.mob.isInWater() || clay != null || travel != null;
    }

    void store() {
        if (brain.exhibit()) return;
        write(brain.mob.getPersistentDataContainer());
    }

    /** Пишет состояние в любой контейнер — моб хранит его прямо в себе, ведро переносит. */
    private void write(PersistentDataContainer data) {
        if (hat) data.set(HAT, PersistentDataType.BYTE, (byte) 1);
        else data.remove(HAT);
        data.set(CHARGE, PersistentDataType.INTEGER, charged);
        data.set(PROGRESS, PersistentDataType.INTEGER, dug);
        data.set(ROLLS, PersistentDataType.INTEGER, rolls);
    }

    /**
     * Returns true when the click is consumed; false lets other handling proceed.
     */
    boolean interact(Player player, EquipmentSlot hand, ItemStack item) {
        if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR) return false;
        String custom = brain.owner.items.id(item);
        // Ведро: состояние моба, здоровье и возраст переносятся в предмет.
        if (brain.mob.isInWater() && custom == null && item.getType() == Material.WATER_BUCKET) {
            // A refused capture still returns true, so the click does nothing else.
            if (player.hasCooldown(Material.WATER_BUCKET) || !brain.mob.isValid() || brain.mob.isDead()) return true;
            ItemStack bucket = brain.owner.items.make(BUCKET);
            bucket.editMeta(meta -> {
                write(meta.getPersistentDataContainer());
                var tag = meta.getPersistentDataContainer();
                tag.set(BUCKET_HP, PersistentDataType.DOUBLE, brain.mob.getHealth());
                tag.set(BUCKET_AGE, PersistentDataType.INTEGER, brain.mob.getAge());
                // A name is copied only when it differs from the species display name, so
                // default-named mobs come back unnamed.
                if (!brain.mob.customName().equals(brain.species.displayName())) meta.customName(brain.mob.customName());
            });
            var event = new PlayerBucketEntityEvent(player, brain.mob, item, bucket, hand);
            // The event may be cancelled, or its listeners may swap the held item or remove the
            // mob; any of these aborts the capture.
            if (event.callEvent() && item.equals(player.getInventory().getItem(hand)) && brain.mob.isValid()) {
                // A stack of buckets, or creative mode, needs a free slot for the filled bucket;
                // otherwise the single bucket in hand is replaced.
                if (player.getGameMode() == GameMode.CREATIVE || item.getAmount() != 1) {
                    if (player.getInventory().firstEmpty() < 0) return true;
                    if (player.getGameMode() != GameMode.CREATIVE) item.subtract(1);
                    player.getInventory().setItem(hand, item);
                    player.getInventory().addItem(event.getEntityBucket());
                } else player.getInventory().setItem(hand, event.getEntityBucket());
                // Both bucket cooldowns are set, so release, which checks the BUCKET cooldown,
                // cannot fire on the very next click.
                player.setCooldown(Material.WATER_BUCKET, 8);
                player.setCooldown(Material.BUCKET, 8);
                brain.mob.getWorld().playSound(brain.mob.getLocation(), Sound.ITEM_BUCKET_FILL_FISH, .8f, 1f);
                brain.closeVisuals();
                brain.mob.remove();
            }
            return true;
        }
        if (!hat && "fedora".equals(custom)) {
            // A hat is accepted only if the platypus has none yet.
            hat = true;
        } else if (charged == 0 && custom == null
                && (item.getType() == Material.REDSTONE || item.getType() == Material.REDSTONE_BLOCK)) {
            // Dust gives charge 1 and a block gives charge 2; nextInt(2, 7) yields 2 to 6 rolls;
            // search = 0 forces a clay scan on the next tick.
            charged = item.getType() == Material.REDSTONE ? 1 : 2;
            dug = 0;
            rolls = ThreadLocalRandom.current().nextInt(2, 7);
            search = 0;
        } else return false;
        if (player.getGameMode() != GameMode.CREATIVE) {
            item.subtract(1);
            player.getInventory().setItem(hand, item);
        }
        store();
        player.swingHand(hand);
        return true;
    }

    /** Правым кликом из ведра выпускает утконоса — с полным состоянием (шляпа, заряд, раскопки). */
    static void release(Herd herd, PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        Block clicked = event.getClickedBlock();
        EquipmentSlot hand = event.getHand();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || clicked == null || hand == null
                || player.getGameMode() == GameMode.SPECTATOR
                || player.hasCooldown(Material.BUCKET)) return;
        // Clicking water targets that block; otherwise the block on the clicked face is used, and
        // it must itself be water.
        Block target = WaterHabitat.water(clicked) ? clicked : clicked.getRelative(event.getBlockFace());
        if (!WaterHabitat.water(target)) return;
        Location spawn = target.getLocation().add(.5, .07, .5);
        if (!LavaHabitat.room(spawn, .4, .78)) return;
        BlockData before = target.getBlockData();
        var emptyEvent = new PlayerBucketEmptyEvent(player, target, clicked, event.getBlockFace(),
                Material.BUCKET, ItemStack.of(Material.BUCKET), hand);
        // The release aborts if the event is cancelled, the held item changed, or a listener
        // altered the target block.
        if (!emptyEvent.callEvent() || !item.equals(player.getInventory().getItem(hand))
                || !before.equals(target.getBlockData())) return;

        Animals platypus = herd.create(Species.PLATYPUS, spawn, false, false, false);
        var itemTag = item.getItemMeta().getPersistentDataContainer();
        var mobTag = platypus.getPersistentDataContainer();
        // Only the keys present on the item are copied, so a fresh bucket leaves the mob with its
        // defaults.
        for (NamespacedKey key : new NamespacedKey[]{CHARGE, PROGRESS, ROLLS}) {
            if (itemTag.has(key, PersistentDataType.INTEGER))
                mobTag.set(key, PersistentDataType.INTEGER, itemTag.get(key, PersistentDataType.INTEGER));
        }
        if (itemTag.has(HAT, PersistentDataType.BYTE)) mobTag.set(HAT, PersistentDataType.BYTE, (byte) 1);
        if (item.getItemMeta().customName() != null) platypus.customName(item.getItemMeta().customName());
        platypus.setAge(itemTag.getOrDefault(BUCKET_AGE, PersistentDataType.INTEGER, 0));
        // Missing health defaults to 10, and the value is clamped to 0.1..10 so setHealth gets a
        // live, in-range value.
        platypus.setHealth(Math.clamp(itemTag.getOrDefault(BUCKET_HP, PersistentDataType.DOUBLE, 10d), .1, 10));
        // If the herd rejects the spawn, the player keeps the bucket and no cooldown is applied.
        if (!herd.add(platypus, CreatureSpawnEvent.SpawnReason.BUCKET)) return;

        // In survival, the hand receives the event's item stack, which listeners may have
        // replaced.
        if (player.getGameMode() != GameMode.CREATIVE) player.getInventory().setItem(hand, emptyEvent.getItemStack());
        player.setCooldown(Material.BUCKET, 8);
        player.setCooldown(Material.WATER_BUCKET, 8);
        player.getWorld().playSound(spawn, Sound.ITEM_BUCKET_EMPTY_FISH, .8f, 1f);
        player.swingHand(hand);
    }

    void tick(Location loc) {
        boolean water = brain.mob.isInWater();
        // The swim blend updates even for exhibits or mobs without AI, so animation stays correct.
        swim = Math.clamp(swim + (water ? .2f : -.2f), 0, 1);
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        if (water) {
            Block eye = brain.mob.getEyeLocation().getBlock();
            // While in water with its head above the surface, air is refilled to 4800.
            if (!WaterHabitat.water(eye)) brain.mob.setRemainingAir(4800);
        }
        if (clay != null && !valid(clay)) clay = null;
        if (brain.panicking() || brain.mob.isLeashed()) {
            clay = null;
            travel = null;
        }
        // Panic or a leash clears the targets above and also blocks rescans; otherwise the scan
        // repeats every 38 ticks until clay is found.
        if (charged > 0 && clay == null && !brain.panicking() && !brain.mob.isLeashed() && --search <= 0) {
            search = 38;
            clay = findClay(loc);
        }
        if (clay != null) {
            // Заряженный утконос идёт к глине и с берега.
            Location spot = clay.getLocation().add(.5, 1.06, .5);
            // Digging starts only in water within about 1.16 blocks (squared distance 1.35) of the
            // spot just above the clay.
            if (water && loc.distanceSquared(spot) < 1.35) {
                brain.halt();
                // Пока роет, гасит скорость и слегка прижимается ко дну.
                brain.mob.setVelocity(brain.mob.getVelocity().multiply(.22).setY(-.018));
                dig = Math.min(dig + .2f, 1f);
                // Each digging tick adds one; the particles and sound play on every fifth tick.
                dug++;
                if (dug % 5 == 0) {
                    loc.getWorld().spawnParticle(Particle.BLOCK, spot, 4, .24, .06, .24, .005,
                            Material.CLAY.createBlockData());
                    loc.getWorld().playSound(spot, Sound.BLOCK_GRAVEL_HIT, .48f, .9f);
                }
                // Rewards fall at each multiple of 100/rolls, up to rolls times. For example,
                // rolls 3 gives drops at 33, 66 and 99, and rolls 4 gives drops at 25, 50, 75 and
                // 100, so each charge yields exactly rolls drops.
                if (rolls >= 2 && dug % (100 / rolls) == 0 && dug / (100 / rolls) <= rolls) reward(loc);
                if (dug >= 100) {
                    clay = null;
                    dug = 0;
                    charged = 0;
                    rolls = 0;
                }
                // While digging, state is stored every tick and the dig blend is not decayed.
                store();
                return;
            }
            // On land, a path is requested only every 10 ticks rather than every tick.
            if (water) propel(loc, spot, .14);
            else if (brain.ticks % 10 == 0) brain.move(spot, 1.1);
        } else if (water) {
            // A new wander point is chosen when there is none, it has been reached, 65 ticks have
            // passed, or it is no longer water.
            if (travel == null || travel.distanceSquared(loc) < .6 || brain.ticks % 65 == 0
                    || !WaterHabitat.water(travel.getBlock())) {
                travel = null;
                var random = ThreadLocalRandom.current();
                Block here = loc.getBlock();
                // Up to 8 random tries within ±6 blocks horizontally and ±1 vertically; if all
                // fail, travel stays null and the mob drifts.
                for (int i = 0; i < 8; i++) {
                    Block next = here.getRelative(random.nextInt(-6, 7),
                            random.nextInt(-1, 2), random.nextInt(-6, 7));
                    if (next.getWorld().isChunkLoaded(next.getX() >> 4, next.getZ() >> 4)
                            && WaterHabitat.water(next)) {
                        travel = next.getLocation().add(.5, .28, .5);
                        break;
                    }
                }
            }
            if (travel != null) propel(loc, travel, .09);
        } else travel = null;
        dig = Math.max(0, dig - .2f);
        // Outside digging, state is saved once every 20 ticks.
        if (brain.ticks % 20 == 0) store();
    }

    /**
     * Толкает моба к цели под водой; если по пути стенка (raycast), не толкает.
     */
    private void propel(Location from, Location to, double power) {
        Vector toward = to.toVector().subtract(from.toVector());
        double distance = toward.length();
        if (distance < .06) return;
        // The ray starts 0.19 above the feet and looks at most 0.65 ahead, so only nearby walls
        // block the push.
        if (from.getWorld().rayTraceBlocks(from.clone().add(0, .19, 0), toward,
                Math.min(.65, distance), FluidCollisionMode.NEVER, true) != null) return;
        // The old velocity is damped to 48%, and a push of length power × 0.52 is added along
        // toward plus a slight lift. For example, power 0.14 adds 0.0728.
        brain.mob.setVelocity(brain.mob.getVelocity().multiply(.48)
                .add(toward.multiply(power * .52 / distance))
                .add(new Vector(0, .016, 0)));
        // multiply scaled toward in place, but by a positive factor, so the yaw still faces the
        // target.
        brain.mob.setRotation((float) Math.toDegrees(Math.atan2(-toward.getX(), toward.getZ())), 0);
    }

    /**
     * Diggable clay must be in a loaded chunk and have water directly above it.
     */
    private static boolean valid(Block block) {
        return block.getWorld().isChunkLoaded(block.getX() >> 4, block.getZ() >> 4)
                && block.getType() == Material.CLAY
                && WaterHabitat.water(block.getRelative(BlockFace.UP));
    }

    /**
     * Scans a 15×15 area from the mob's block down 5 levels, checking each chunk column once, and
     * returns the valid clay whose top centre is closest, or null.
     */
    private static Block findClay(Location loc) {
        Block center = loc.getBlock();
        Block best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            if (!loc.getWorld().isChunkLoaded(center.getX() + x >> 4, center.getZ() + z >> 4)) continue;
            for (int y = -5; y <= 0; y++) {
                Block block = center.getRelative(x, y, z);
                if (!valid(block)) continue;
                double next = block.getLocation().add(.5, 1, .5).distanceSquared(loc);
                if (next < distance) {
                    best = block;
                    distance = next;
                }
            }
        }
        return best;
    }

    private void reward(Location loc) {
        var random = ThreadLocalRandom.current();
        // Charge 1 draws 0..26: 0..19 gives one clay ball, 20..26 a maggot. Charge 2 draws 0..30:
        // clay balls come in 1..2, and only 30 gives a fedora.
        int roll = random.nextInt(charged == 1 ? 27 : 31);
        ItemStack reward = roll < 20 ? ItemStack.of(Material.CLAY_BALL, charged == 1 ? 1 : random.nextInt(1, 3))
                : brain.owner.items.make(roll == 30 ? "fedora" : "maggot");
        loc.getWorld().dropItem(loc.clone().add(0, .36, 0), reward)
                .setVelocity(new Vector(0, .09, 0));
    }
}
