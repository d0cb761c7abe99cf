/*
 * Runs the per-tick shore behaviour of a mob for three species. Seals eat fish thrown by one
 * player, dig a reward out of the seabed after three feeds and carry it back to that player.
 * Seagulls steal food from hotbars, pick food off the ground, fly between random air goals and can
 * hover over an X marked on a held map. Skelewags flop on land and stab or slash dolphins and
 * players in water. The constructor loads persisted state with clamping, tick() blends pose values
 * and then dispatches by species, and steer() moves every species. State changes and store() write
 * back to the mob's persistent data container.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.math.Position;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Dolphin;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCursor;
import org.bukkit.util.Vector;

import static org.bukkit.persistence.PersistentDataType.BYTE;
import static org.bukkit.persistence.PersistentDataType.BYTE_ARRAY;
import static org.bukkit.persistence.PersistentDataType.DOUBLE;
import static org.bukkit.persistence.PersistentDataType.INTEGER;
import static org.bukkit.persistence.PersistentDataType.INTEGER_ARRAY;
import static org.bukkit.persistence.PersistentDataType.STRING;

/**
 * One instance belongs to one mob, so the shared fields goal, meal, victim, nextScan and rest are
 * reused by whichever species branch runs.
 */
final class ShoreLife {
    /**
     * Each key gets the "shore_" prefix through key(); store() writes all of them except KEEP,
     * which only hold() writes.
     */
    private static final NamespacedKey COAT = key("coat"),
            ARCTIC = key("arctic"),
            BASK = key("bask"),
            STATE = key("state"),
            KEEP = key("held"),
            AIR_BASE = key("air_base"),
            EAT = key("hold_ticks"),
            FEEDS = key("feeds"),
            FEEDER = key("feeder"),
            REWARD = key("rewards"),
            COOLDOWN = key("steal_delay"),
            TAKEN = key("taken"),
            STRIKES = key("strikes"),
            TREASURE = key("treasure"),
            WATCH = key("treasure_ticks");

    /**
     * Raw and cooked cod and salmon plus pufferfish and tropical fish; seals accept these only as
     * plain items thrown by an online player.
     */
    private static final Set<Material> FISH = Set.of(Material.COD,
            Material.SALMON, Material.PUFFERFISH, Material.TROPICAL_FISH,
            Material.COOKED_COD, Material.COOKED_SALMON);

    /**
     * Ice blocks that sealFloor accepts outside frozen oceans.
     */
    private static final Set<Material> ICE = Set.of(Material.ICE,
            Material.PACKED_ICE, Material.BLUE_ICE, Material.FROSTED_ICE);

    private final AnimalBrain brain;
    private final int coat;
    private final boolean arctic;
    /**
     * The current behaviour label read by tick() for pose blending and by status(); it changes
     * through state(), which persists only on change.
     */
    private String state = "idle";
    /**
     * Mostly tick counters that count down to zero or up to a limit; treasure holds the x and z of
     * a map marker or is null.
     */
    private int bask, rest, feeds, rewards, hold, stealDelay, taken,
            strikes, flee, peck, nextScan, treasure[], watch,
            digging, touchdown, roamUntil, takeOff,
            attackTick, attackKind, attackWait;
    /**
     * Animation blend values kept in 0..1 by fixed steps each tick, except pitch, which eases
     * toward the movement tilt in radians.
     */
    private float spread, swim, roll, pitch, sit, digPose, baskPose;
    /**
     * Player whose thrown fish are counted in feeds; a fish from anyone else restarts the count
     * for that player.
     */
    private UUID feeder;
    private ItemStack held;
    /**
     * Seagull altitude reference, reset whenever the gull is on the ground or in water; airGoal
     * keeps targets between 2 below and 6.5 above it.
     */
    private double airBase;
    private Item meal;
    private Location goal;
    private Block bed;
    private LivingEntity victim;

    ShoreLife(AnimalBrain brain) {
        this.brain = brain;
        var mob = brain.mob;
        var point = mob.getLocation();
        var data = mob.getPersistentDataContainer();
        var seal = brain.species == Species.SEAL;
        // Without a stored value, seals get coat 0 or 1 at random (0 for exhibits), skelewags get
        // 1 with chance 3 in 10 (nextInt(10) returns 0, 1 or 2) unless they are exhibits, and
        // other species get 0. Any stored value is clamped to 0..1.
        coat = Math.clamp(data.getOrDefault(COAT, INTEGER,
                seal ? brain.exhibit() ? 0 : rng().nextInt(2)
                        : brain.species == Species.SKELEWAG
                        && !brain.exhibit() && rng().nextInt(10) < 3
                        ? 1 : 0), 0, 1);
        // Only seals can be arctic; on the first load the choice comes from the biome at the spawn
        // point and is then persisted by store().
        arctic = seal && data.getOrDefault(ARCTIC, BYTE,
                (byte) (cold(point) ? 1 : 0)) == 1;
        bask = Math.clamp(data.getOrDefault(BASK, INTEGER, 0), 0, 1400);
        // A seal loaded mid-bask starts fully in the bask pose, so it does not visibly blend back
        // into it.
        baskPose = bask > 0 ? 1 : 0;
        // A short random pause of 14 to 53 ticks before a seal may first bask or a gull may first
        // land.
        rest = rng().nextInt(14, 54);
        airBase = data.getOrDefault(AIR_BASE, DOUBLE, point.getY());
        // A stored feeder that is not a valid UUID leaves feeder null, which drops the seal out of
        // its reward branch.
        if (data.get(FEEDER, STRING) instanceof String id)
            try {
                feeder = UUID.fromString(id);
            } catch (IllegalArgumentException ignore) {
            }
        // Blobs of 262144 bytes or more are not read, and a failed deserialization leaves held
        // null.
        if (data.get(KEEP, BYTE_ARRAY) instanceof byte[] stack
                && stack.length < 262144)
            try {
                held = ItemStack.deserializeBytes(stack);
            } catch (IllegalArgumentException ignore) {
            }
        // An empty stack is normalised to null so the rest of the class can test held against null
        // alone.
        if (held != null && held.isEmpty()) held = null;
        feeds = Math.clamp(data.getOrDefault(FEEDS, INTEGER, 0), 0, 3);
        hold = Math.clamp(data.getOrDefault(EAT, INTEGER, 0), 0, 201);
        stealDelay = Math.clamp(
                data.getOrDefault(COOLDOWN, INTEGER, 0), 0, 3000);
        // These counters are only floored at zero, while the counters above have fixed upper
        // bounds, for example feeds at 0..3.
        rewards = Math.max(0, data.getOrDefault(REWARD, INTEGER, 0));
        taken = Math.max(0, data.getOrDefault(TAKEN, INTEGER, 0));
        strikes = Math.max(0, data.getOrDefault(STRIKES, INTEGER, 0));
        treasure = data.get(TREASURE, INTEGER_ARRAY);
        // The treasure pair must hold exactly x and z; any other length discards it.
        if (treasure != null && treasure.length != 2) treasure = null;
        watch = Math.clamp(data.getOrDefault(WATCH, INTEGER, 0), 0, 300);
        // Writing the clamped values back at once keeps the container consistent with the fields,
        // including removing a stale treasure or feeder.
        store();
    }

    private static NamespacedKey key(String x) {
        return Items.key("shore_" + x);
    }

    private static ThreadLocalRandom rng() {
        return ThreadLocalRandom.current();
    }

    /**
     * Cold when the block temperature is below 0.2 or the biome path starts with frozen_ or snowy_
     * or contains deep_frozen.
     */
    private static boolean cold(Location point) {
        var block = point.getBlock();
        var biome = block.getBiome().getKey().getKey();
        return block.getTemperature() < .2 || biome.startsWith("frozen_")
                || biome.contains("deep_frozen") || biome.startsWith("snowy_");
    }

    /**
     * In frozen_ocean and deep_frozen_ocean only plain ice counts as a seal floor; elsewhere any
     * ice, overworld base stone, sand, dirt, snow block or gravel does.
     */
    static boolean sealFloor(Location point, Material below) {
        var biome = point.getBlock().getBiome().getKey().getKey();
        if (biome.equals("frozen_ocean") || biome.equals("deep_frozen_ocean"))
            return below == Material.ICE;
        return ICE.contains(below)
                || Tag.BASE_STONE_OVERWORLD.isTagged(below)
                || Tag.SAND.isTagged(below)
                || Tag.DIRT.isTagged(below)
                || below == Material.SNOW_BLOCK
                || below == Material.GRAVEL;
    }

    /**
     * Accepts only overworld points in a loaded area, off peaceful difficulty, at least two blocks
     * above the world floor, with light 7 or less and water in the block below.
     */
    static boolean fishSite(Location point) {
        var world = point.getWorld();
        if (world.getEnvironment() != World.Environment.NORMAL
                || world.getDifficulty() == Difficulty.PEACEFUL
                || !EndFlight.loaded(point, 1.01)) return false;
        var block = point.getBlock();
        if (block.getY() < world.getMinHeight() + 2
                || block.getLightLevel() > 7
                || !WaterHabitat.water(block.getRelative(0, -1, 0)))
            return false;
        // All four corners need water at feet and head height.
        for (var dx : new double[] {-.74, .74})
            for (var dz : new double[] {-.74, .74}) {
                // Probing 0.74 out on both axes checks a box about 1.5 blocks wide, so the corner
                // columns cover the neighbouring blocks the mob would touch.
                var corner = point.clone().add(dx, 0, dz).getBlock();
                if (!WaterHabitat.water(corner)
                        || !WaterHabitat.water(corner.getRelative(0, 1, 0)))
                    return false;
            }
        return WaterHabitat.water(block);
    }

    static boolean inWreck(Location point) {
        return EndFlight.loaded(point, 0)
                && point.getWorld().hasStructureAt(
                        Position.block(point), Structure.SHIPWRECK);
    }

    /**
     * Returns null at once when the column's chunk is not loaded, so this never loads chunks.
     */
    static Location fishSiteNear(
            World world, int x, int z, int floor, boolean wreck
    ) {
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;
        // Scans one column from 3 above the given floor down to 15 below it, kept inside the
        // world; for floor 62 that is y 65 down to 47, and the highest match wins.
        int top = Math.clamp(
                floor + 3, world.getMinHeight() + 2, world.getMaxHeight() - 3),
                bottom = Math.max(world.getMinHeight() + 2, floor - 15);
        for (int y = top; y >= bottom; y--) {
            var water = world.getBlockAt(x, y, z);
            if (WaterHabitat.water(water) && water.getLightLevel() <= 7
                    && WaterHabitat.water(water.getRelative(0, -1, 0))) {
                // Candidate points sit at the block centre just above its bottom face, and
                // fishSite then checks the full footprint around that point; with wreck set the
                // point must also lie in a shipwreck.
                var spot = new Location(world, x + .5, y + .02, z + .5);
                if (fishSite(spot) && (!wreck || inWreck(spot)))
                    return spot;
            }
        }
        return null;
    }

    static boolean tail(String id) {
        return "lobster_tail".equals(id) || "cooked_lobster_tail".equals(id);
    }

    /**
     * Seals want a lobster tail item from Items, seagulls want a vanilla cod with no custom id,
     * and an empty stack or other species never counts.
     */
    static boolean food(Species species, Items items, ItemStack held) {
        return !held.isEmpty() && (species == Species.SEAL
                ? tail(items.id(held))
                : species == Species.SEAGULL && items.id(held) == null
                && held.getType() == Material.COD);
    }

    /**
     * Writes every persisted field except the held item; hold() covers that separately because
     * serializing the stack is costlier.
     */
    void store() {
        var data = brain.mob.getPersistentDataContainer();
        data.set(COAT, INTEGER, coat);
        data.set(ARCTIC, BYTE, (byte) (arctic ? 1 : 0));
        data.set(BASK, INTEGER, bask);
        data.set(STATE, STRING, state);
        data.set(FEEDS, INTEGER, feeds);
        data.set(REWARD, INTEGER, rewards);
        data.set(EAT, INTEGER, hold);
        data.set(COOLDOWN, INTEGER, stealDelay);
        data.set(TAKEN, INTEGER, taken);
        data.set(STRIKES, INTEGER, strikes);
        // Only seagulls use an air base, so other species leave any old value untouched.
        if (brain.species == Species.SEAGULL)
            data.set(AIR_BASE, DOUBLE, airBase);
        // A treasure is kept only while its watch still runs; otherwise both keys are removed so a
        // reload does not resume an expired hunt.
        if (treasure != null && watch > 0) {
            data.set(TREASURE, INTEGER_ARRAY, treasure);
            data.set(WATCH, INTEGER, watch);
        } else {
            data.remove(TREASURE);
            data.remove(WATCH);
        }
        if (feeder == null) data.remove(FEEDER);
        else data.set(FEEDER, STRING, feeder.toString());
    }

    /**
     * Every change of the held item goes through here, so the serialized copy under KEEP and the
     * eating timer always match held.
     */
    private void hold(ItemStack stack) {
        held = stack;
        hold = 0;
        var data = brain.mob.getPersistentDataContainer();
        if (stack == null) data.remove(KEEP);
        else data.set(KEEP, BYTE_ARRAY, stack.serializeAsBytes());
        store();
    }

    /**
     * The held stack moves into the death drops and is cleared first, so it leaves the data
     * container as well.
     */
    void drops(List<ItemStack> drops) {
        if (held != null) {
            var food = held;
            hold(null);
            drops.add(food);
        }
    }

    ItemStack held() {
        return held;
    }

    float spread() {
        return spread;
    }

    float sit() {
        return sit;
    }

    float swim() {
        return swim;
    }

    float bask() {
        return baskPose;
    }

    float dig() {
        return digPose;
    }

    float roll() {
        return roll;
    }

    float pitch() {
        return pitch;
    }

    /**
     * Turns the peck countdown into a rise and fall curve; peck 7 gives min(7, 1) / 3 = 0.33, peck
     * 4 gives 4 / 3 capped to 1, and peck 1 gives 0.33 again.
     */
    float peck() {
        return peck > 0 ? Math.min(1, Math.min(peck, 8 - peck) / 3f) : 0;
    }

    /**
     * The current frame of a skelewag attack, 0 when none is running.
     */
    int strike() {
        return attackTick;
    }

    int attackKind() {
        return attackKind;
    }

    /**
     * Arctic adult seals use their coat number and arctic babies share one model; a seagull with
     * the custom name wingull in any case gets its own model.
     */
    String variant() {
        return switch (brain.species) {
            case SEAL -> arctic ? brain.mob.isAdult()
                    ? "seal_arctic_" + coat : "seal_arctic_baby"
                    : coat == 0 ? "seal" : "seal_brown_1";
            case SEAGULL -> brain.mob.customName() != null
                    && PlainTextComponentSerializer.plainText()
                    .serialize(brain.mob.customName()).equalsIgnoreCase("wingull")
                    ? "seagull_wingull" : "seagull";
            case SKELEWAG -> coat == 1 ? "skelewag_1" : "skelewag";
            default -> brain.species.id;
        };
    }

    /**
     * Maps each state to a display label; states without a label, such as idle and forage, get the
     * default label.
     */
    String status() {
        return switch (state) {
            case "bask" -> "греется на боку";
            case "dive" -> "ныряет за подарком";
            case "dig" -> "ищет в донном грунте";
            case "return" -> "несёт подарок";
            case "flee" -> "улетает с добычей";
            case "fly" -> "летит";
            case "treasure" -> "показывает место клада";
            case "stab" -> "колет";
            case "slash" -> "машет ростром";
            case "swim" -> "плывёт";
            case "flop" -> "бьётся на суше";
            default -> "берег";
        };
    }

    /**
     * In water the shore logic always drives; on land it yields while the mob is in love mode, and
     * a seal also yields while panicking.
     */
    boolean drives() {
        return brain.mob.isInWater() || !brain.mob.isLoveMode()
                && (brain.species != Species.SEAL || !brain.panicking());
    }

    /**
     * Right-clicking a seagull that holds an item with an empty main hand takes the item back;
     * spectators, exhibits and other species are ignored and return false.
     */
    boolean interact(
            Player player, EquipmentSlot hand, ItemStack using
    ) {
        if (brain.species != Species.SEAGULL || brain.exhibit()
                || held == null || hand != EquipmentSlot.HAND
                || !using.isEmpty()
                || player.getGameMode() == GameMode.SPECTATOR)
            return false;
        var food = held;
        hold(null);
        // Taking the item back delays the next theft by at least 1500 ticks.
        stealDelay = Math.max(stealDelay, 1500);
        store();
        // The dropped item is owned by the player and can be picked up at once, so it goes back to
        // them.
        brain.mob.getWorld().dropItem(
                brain.mob.getLocation().add(0, .2, 0), food, item -> {
                    item.setOwner(player.getUniqueId());
                    item.setPickupDelay(0);
                    item.setVelocity(new Vector(0, .12, 0));
                });
        player.swingHand(hand);
        return true;
    }

    private static boolean wet(Location point) {
        return WaterHabitat.water(point.getBlock());
    }

    /**
     * A target within 0.06 always counts as visible; other worlds or targets beyond 32 blocks
     * never do.
     */
    private static boolean sight(Location from, Location to) {
        var ray = to.toVector().subtract(from.toVector());
        var range = ray.length();
        if (range < .06) return true;
        if (from.getWorld() != to.getWorld() || range > 32) return false;
        var step = ray.clone().multiply(1 / range);
        // Samples one point per block of distance, so a ray through unloaded ground fails before
        // the block ray trace runs.
        for (double traveled = 0; traveled < range; traveled++)
            if (!EndFlight.loaded(from.clone().add(step.clone().multiply(traveled)),
                    .08)) return false;
        // Fluids and passable blocks do not block the ray, so sight works underwater and through
        // plants.
        return from.getWorld().rayTraceBlocks(from, step, range,
                FluidCollisionMode.NEVER, true) == null;
    }

    /**
     * Turns the body toward the target by at most 22 degrees per call and leaves the head pitch at
     * zero.
     */
    private void face(Location from, Location to) {
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        // Targets within about 0.045 blocks horizontally give no stable direction, so the yaw is
        // kept.
        if (dx * dx + dz * dz <= .002) return;
        var desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // IEEEremainder wraps the difference into -180..180; with body yaw 170 and desired yaw
        // -170 the raw difference is -340, which wraps to 20, a 20 degree turn the short way.
        var turn = (float) Math.clamp(Math.IEEEremainder(
                desired - brain.mob.getBodyYaw(), 360), -22, 22);
        var yaw = brain.mob.getBodyYaw() + turn;
        brain.mob.setBodyYaw(yaw);
        brain.mob.setRotation(yaw, 0);
    }

    /**
     * Returns false only when no move fits; arriving within about 0.09 blocks also returns true
     * and stops the mob.
     */
    private boolean steer(
            Location from, Location target, double limit, double climb, boolean wet
    ) {
        var move = target.toVector().subtract(from.toVector());
        if (move.lengthSquared() < .008) {
            brain.mob.setVelocity(new Vector());
            return true;
        }
        // The step is capped at limit blocks per tick and climb vertically; a target 1 block east
        // with limit 0.2 becomes 0.2 east.
        if (move.lengthSquared() > limit * limit)
            move.normalize().multiply(limit);
        move.setY(Math.clamp(move.getY(), -climb, climb));
        // Mixing in 35 percent of the old velocity smooths turns; from rest the 0.2 step above
        // becomes 0.13 blocks this tick.
        var velocity = brain.mob.getVelocity().multiply(.35)
                .add(move.multiply(.65));
        var next = from.clone().add(velocity);
        // In water mode the next position must stay loaded and wet, and in every mode the body
        // must fit there; if not, the move is retried without its vertical part before giving up.
        if (wet && (!EndFlight.loaded(next, .8) || !wet(next))
                || !EndFlight.fit(brain.mob, next)) {
            velocity.setY(0);
            next = from.clone().add(velocity);
            if (wet && (!EndFlight.loaded(next, .8) || !wet(next))
                    || !EndFlight.fit(brain.mob, next)) {
                brain.mob.setVelocity(new Vector());
                return false;
            }
        }
        brain.mob.setVelocity(velocity);
        face(from, target);
        // Tilts nose down when rising, comparing vertical speed with the rest of the speed
        // (floored at 0.1), and eases pitch by at most 0.09 radians per tick.
        var tilt = (float) -Math.atan2(velocity.getY(),
                Math.max(.1, velocity.length() - Math.abs(velocity.getY())));
        pitch += Math.clamp(tilt - pitch, -.09f, .09f);
        return true;
    }

    /**
     * Persisting only on a real change keeps repeated calls with the same state from writing the
     * container every tick.
     */
    private void state(String value) {
        if (!state.equals(value)) {
            state = value;
            store();
        }
    }

    void tick(Location point) {
        var wet = wet(point);
        var air = state.equals("fly") || state.equals("flee");
        // Each pose moves a fixed step toward 1 or 0 per tick; spread at 0.21 per tick opens fully
        // in 5 ticks.
        sit = Math.clamp(sit + (state.equals("treasure") && !wet && !air
                ? .2f : -.2f), 0, 1);
        spread = Math.clamp(spread + (air ? .21f : -.21f), 0, 1);
        swim = Math.clamp(swim + (wet ? .2f : -.2f), 0, 1);
        baskPose = Math.clamp(
                baskPose + (bask > 0 && !wet ? .17f : -.17f), 0, 1);
        digPose = Math.clamp(
                digPose + (state.equals("dig") ? .16f : -.16f), 0, 1);
        roll = Math.clamp(roll + (!wet && brain.species == Species.SKELEWAG
                && brain.mob.isOnGround() ? .2f : -.2f), 0, 1);
        // Exhibits and mobs without AI still blend their poses but do nothing else.
        if (brain.exhibit() || !brain.mob.hasAI()) return;
        if (peck > 0) peck--;
        if (rest > 0) rest--;
        if (stealDelay > 0) stealDelay--;
        // Counters such as stealDelay change without a state change, so they are saved every 18
        // ticks.
        if (brain.ticks % 18 == 0) store();
        // On every 191st tick there is a 1 in 4 chance of the species idle sound.
        if (brain.ticks % 191 == 0 && rng().nextInt(4) == 0)
            AnimalBrain.play(point, "alexsmobs:"
                    + brain.species.id + "_idle", .6f);
        switch (brain.species) {
            case SEAL -> seal(point, wet);
            case SEAGULL -> gull(point, wet);
            case SKELEWAG -> skelewag(point, wet);
            default -> {
            }
        }
    }

    /**
     * Takes exactly one item from a ground stack for this mob; items owned by any other entity are
     * refused.
     */
    private boolean pickup(Location point, Item item) {
        var eaten = item.getItemStack();
        if (eaten.isEmpty() || !item.isValid()
                || item.getOwner() != null
                && !item.getOwner().equals(brain.mob.getUniqueId()))
            return false;
        // The event reports the amount left on the ground.
        if (!new EntityPickupItemEvent(
                brain.mob, item, eaten.getAmount() - 1).callEvent()
                || !item.isValid())
            return false;
        // A listener may have changed the stack.
        if (!eaten.equals(item.getItemStack())) return false;
        // The last item removes the entity, otherwise the stack shrinks by one; peck then starts
        // the peck animation.
        if (eaten.getAmount() == 1) item.remove();
        else item.setItemStack(eaten.asQuantity(eaten.getAmount() - 1));
        peck = 7;
        return true;
    }

    private void seal(Location point, boolean wet) {
        // Gravity is off in water so steer controls all three axes.
        brain.mob.setGravity(!wet);
        // On land, love mode or panic cancels basking and gives 90 quiet ticks.
        if (brain.mob.isLoveMode() && !wet || brain.panicking() && !wet) {
            bask = 0;
            rest = 90;
            state("idle");
            return;
        }
        // Surface when low on air.
        if (wet && brain.mob.getRemainingAir() < 110) {
            state("swim");
            steer(point, point.clone().add(0, 2, 0), .2, .2, true);
            return;
        }
        // The reward branch needs three feeds from one player who is online, alive, in the same
        // world and within 25 blocks; otherwise the seal roams.
        if (feeds >= 3 && feeder != null) {
            var player = Bukkit.getPlayer(feeder);
            if (player != null && !player.isDead()
                    && player.getWorld() == point.getWorld()
                    && point.distanceSquared(player.getLocation()) < 625) {
                bask = 0;
                if (held != null) {
                    state("return");
                    var target = player.getLocation();
                    // Delivery needs the player within 2 blocks and in line of sight; the reward
                    // is tossed toward them with a short pickup delay and the whole feeding cycle
                    // restarts.
                    if (point.distanceSquared(target) < 4
                            && sight(point.clone().add(0, .45, 0),
                            target.clone().add(0, .42, 0))) {
                        var reward = held;
                        feeder = null;
                        feeds = 0;
                        rewards++;
                        hold(null);
                        point.getWorld().dropItem(
                                point.clone().add(0, .5, 0), reward, item -> {
                                    item.setPickupDelay(17);
                                    item.setVelocity(target.toVector()
                                            .subtract(point.toVector())
                                            .multiply(.16)
                                            .add(new Vector(0, .23, 0)));
                                });
                        bed = null;
                        digging = 0;
                        rest = 130;
                        state("idle");
                        return;
                    }
                    // On land the pathfinder is asked again only every fifth tick; between those
                    // ticks the current path runs, and steer is used only when moveTo fails.
                    if (!wet && (brain.ticks % 5 != 0
                            || brain.mob.getPathfinder()
                            .moveTo(target, 1.15)))
                        return;
                    steer(point, target, .19, .19, false);
                    return;
                }
                // Rescan for a bed at most every 29 ticks.
                if ((bed == null || !validBed(bed, point))
                        && brain.ticks >= nextScan) {
                    bed = bed(point);
                    digging = 0;
                    nextScan = brain.ticks + 29;
                }
                // A bed is the diggable block under water; the standing point sits just above its
                // top face.
                if (bed != null && validBed(bed, point)) {
                    var top = bed.getLocation().add(.5, 1.15, .5);
                    // Digging needs the seal in water and within one block of that point;
                    // particles and sound come every 5 ticks, and after 100 ticks the item from
                    // ShoreReward.roll becomes held.
                    if (point.distanceSquared(top) < 1 && wet) {
                        brain.mob.getPathfinder().stopPathfinding();
                        brain.mob.setVelocity(new Vector());
                        state("dig");
                        digging++;
                        if (digging % 5 == 0) {
                            point.getWorld().spawnParticle(
                                    Particle.BLOCK, bed.getLocation()
                                            .add(.5, 1.11, .5), 6, .35,
                                    .11, .35, .025, bed.getBlockData());
                            point.getWorld().playSound(point,
                                    bed.getBlockSoundGroup().getHitSound(),
                                    .7f, .8f);
                        }
                        if (digging >= 100) {
                            hold(ShoreReward.roll(brain.owner.items, point));
                            digging = 0;
                            state("return");
                        }
                        return;
                    }
                    // Out of range the seal dives toward the bed, steering in water and pathing on
                    // land.
                    digging = 0;
                    state("dive");
                    if (wet) {
                        steer(point, top, .19, .15, true);
                        return;
                    }
                    if (brain.ticks % 5 != 0
                            || brain.mob.getPathfinder().moveTo(top, 1.05))
                        return;
                    steer(point, top, .16, .16, false);
                    return;
                }
            }
        } else if (feeds < 3) {
            // While fewer than three feeds are counted, the nearest thrown fish is looked up every
            // 9 ticks.
            if (brain.ticks >= nextScan) {
                meal = nearestMeal(point, true);
                nextScan = brain.ticks + 9;
            }
            if (meal != null && meal.isValid()) {
                var target = meal.getLocation();
                bask = 0;
                rest = 85;
                state("forage");
                // Eats within about 1.17 blocks; a fish from a new thrower restarts the count at
                // that player, then heals 10.
                if (point.distanceSquared(target) < 1.38) {
                    var giver = meal.getThrower();
                    if (pickup(point, meal)) {
                        if (!giver.equals(feeder)) {
                            feeder = giver;
                            feeds = 0;
                        }
                        feeds++;
                        meal = null;
                        heal(10);
                        point.getWorld().playSound(
                                point, Sound.ENTITY_CAT_EAT, .65f, .86f);
                        store();
                    }
                } else if (wet) {
                    steer(point, target, .19, .16, false);
                } else if (brain.ticks % 5 == 0) {
                    brain.mob.getPathfinder().moveTo(target, 1.1);
                }
                if (feeds > 0 || meal != null)
                    return;
            }
        }
        if (wet) {
            bask = 0;
            state("swim");
            // A new swim goal within 5 blocks is chosen every 75 ticks, on arrival, or when the
            // old goal is no longer water.
            if (brain.ticks >= roamUntil || goal == null || !wet(goal)
                    || point.distanceSquared(goal) < .5) {
                goal = wetGoal(point, 5);
                roamUntil = brain.ticks + 75;
            }
            // A blocked move drops the goal so the next tick picks another.
            if (goal != null && !steer(point, goal, .13, .12, true))
                goal = null;
        } else if (bask > 0) {
            // Basking counts down, then a rest of 55 to 119 ticks blocks the next bask.
            bask--;
            brain.mob.getPathfinder().stopPathfinding();
            state("bask");
            if (bask == 0) rest = rng().nextInt(55, 120);
        } else if (rest == 0 && brain.mob.isOnGround() && feeds < 3) {
            bask = rng().nextInt(750, 1080);
            state("bask");
        } else {
            state("idle");
            // Idle seals try a land target within 4 blocks every 52 ticks.
            if (brain.ticks % 52 == 0) {
                var target = point.clone().add(rng().nextDouble(-4, 4),
                        0, rng().nextDouble(-4, 4));
                if (EndFlight.land(target))
                    brain.mob.getPathfinder().moveTo(target, 1);
            }
        }
    }

    /**
     * Starting at 75 keeps only items nearer than about 8.7 blocks; the nearest visible one wins.
     */
    private Item nearestMeal(Location point, boolean seal) {
        Item best = null;
        double bestRange = 75;
        for (var nearby : point.getWorld().getNearbyEntities(point, 8, 4, 8,
                entity -> entity instanceof Item)) {
            // Items younger than 8 ticks or owned by anyone are skipped, so freshly dropped and
            // claimed items are ignored.
            if (!(nearby instanceof Item item) || !item.isValid()
                    || item.getTicksLived() < 8
                    || item.getOwner() != null)
                continue;
            var stack = item.getItemStack();
            var thrower = item.getThrower();
            // Seals take only plain fish thrown by an online player; seagulls take any item with a
            // food component.
            if (seal ? (thrower == null
                    || Bukkit.getPlayer(thrower) == null
                    || !FISH.contains(stack.getType())
                    || brain.owner.items.id(stack) != null)
                    : !stack.hasData(DataComponentTypes.FOOD))
                continue;
            double range = point.distanceSquared(item.getLocation());
            if (range < bestRange && sight(point.clone()
                    .add(0, .37, 0), item.getLocation().add(0, .15, 0))) {
                best = item;
                bestRange = range;
            }
        }
        return best;
    }

    private static boolean diggable(Material material) {
        return Tag.SAND.isTagged(material) || material == Material.GRAVEL
                || material == Material.DIRT
                || material == Material.GRASS_BLOCK
                || material == Material.CLAY;
    }

    /**
     * A bed is in the seal's world, loaded around the block above it, diggable, and covered by
     * water directly above.
     */
    private static boolean validBed(Block block, Location point) {
        return block.getWorld() == point.getWorld()
                && EndFlight.loaded(block.getLocation()
                .add(.5, 1, .5), .75)
                && diggable(block.getType())
                && WaterHabitat.water(block.getRelative(0, 1, 0));
    }

    /**
     * Checks each column whose centre lies within about 7.3 blocks.
     */
    private Block bed(Location point) {
        Block bed = null;
        double best = Double.MAX_VALUE;
        for (int dx = -7; dx <= 7; dx++)
            for (int dz = -7; dz <= 7; dz++) {
                if (dx * dx + dz * dz > 53) continue;
                var probe = point.clone().add(dx, 2, dz);
                if (!EndFlight.loaded(probe, .75)) continue;
                // Walks down from 2 above the seal for up to 12 blocks and keeps only the first
                // valid block in each column, so buried blocks below a bed are never chosen.
                for (int drop = 0; drop <= 11
                        && probe.getBlockY() > point.getWorld()
                        .getMinHeight() + 1; drop++) {
                    var block = probe.getBlock();
                    if (!validBed(block, point)) {
                        probe.subtract(0, 1, 0);
                        continue;
                    }
                    var target = block.getLocation()
                            .add(.5, 1.15, .5);
                    double range = point.distanceSquared(target);
                    // Among columns the nearest standing point wins, but only if the body fits
                    // there and the seal can see it.
                    if (range < best && EndFlight.fit(brain.mob, target)
                            && sight(point.clone()
                            .add(0, .33, 0),
                            target.clone().add(0, .42, 0))) {
                        best = range;
                        bed = block;
                    }
                    break;
                }
            }
        return bed;
    }

    /**
     * Ten random tries within the radius and 1.7 below to 2 above; returns null when all fail, and
     * callers then retry later.
     */
    private Location wetGoal(Location point, int radius) {
        for (int attempt = 0; attempt < 10; attempt++) {
            var target = point.clone().add(rng().nextDouble(
                            -radius, radius), rng().nextDouble(-1.7, 2),
                    rng().nextDouble(-radius, radius));
            if (EndFlight.loaded(target, .76) && wet(target)
                    && EndFlight.fit(brain.mob, target)
                    && sight(point.clone().add(0, .4, 0),
                    target.clone().add(0, .42, 0)))
                return target;
        }
        return null;
    }

    /**
     * Theft needs the owner's stealing setting and the mobGriefing game rule to be true.
     */
    private boolean canSteal() {
        return brain.owner.seagullStealing()
                && Boolean.TRUE.equals(brain.mob.getWorld()
                .getGameRuleValue(GameRules.MOB_GRIEFING));
    }

    /**
     * Only hotbar slots 0 to 8 with food are offered; the blacklist matches either the vanilla key
     * or "alexsmobs:" plus the custom id.
     */
    private ArrayList<Integer> foodSlots(Player player) {
        var slots = new ArrayList<Integer>();
        var blocked = brain.owner.seagullBlacklist();
        for (int slot = 0; slot < 9; slot++) {
            var stack = player.getInventory().getItem(slot);
            if (stack == null || stack.isEmpty()
                    || !stack.hasData(DataComponentTypes.FOOD)
                    || blocked.contains(stack.getType().getKey().toString()))
                continue;
            var customId = brain.owner.items.id(stack);
            if (customId != null && blocked.contains("alexsmobs:" + customId))
                continue;
            slots.add(slot);
        }
        return slots;
    }

    private void gull(Location point, boolean wet) {
        // The altitude reference follows the gull whenever it is on the ground or in water.
        if (wet || brain.mob.isOnGround()) airBase = point.getY();
        // An active treasure hunt takes over the whole tick while treasure() reports progress.
        if (treasure != null && watch > 0 && treasure(point)) return;
        // A held item is eaten after 200 ticks.
        if (held != null && ++hold > 200) eatHeld(point);
        if (brain.mob.isLoveMode() && !wet) {
            takeOff = 0;
            brain.mob.setGravity(true);
            state("idle");
            return;
        }
        // For 60 ticks after a theft the gull flies off with gravity off, picking new goals 1 to
        // 2.8 blocks up whenever it arrives or is blocked.
        if (flee > 0 && held != null) {
            flee--;
            brain.mob.setGravity(false);
            state("flee");
            if (goal == null || point.distanceSquared(goal) < .6
                    || !steer(point, goal, .31, .2, false))
                goal = airGoal(point, 6, 1, 2.8);
            return;
        }
        if (held == null && stealDelay == 0 && canSteal()) {
            // Every 8 ticks it looks for the nearest visible survival or adventure player within
            // about 10 blocks who has eligible hotbar food.
            if (brain.ticks >= nextScan) {
                nextScan = brain.ticks + 8;
                victim = null;
                double best = 105;
                for (var player : point.getWorld().getNearbyPlayers(
                        point, 10, 7, 10, ShoreLife::playerFor)) {
                    double range = point.distanceSquared(player.getLocation());
                    if (range < best && !foodSlots(player).isEmpty()
                            && sight(point.clone().add(0, .32, 0),
                            player.getEyeLocation())) {
                        best = range;
                        victim = player;
                    }
                }
            }
            // The chase continues while the victim stays within about 10.7 blocks, aiming just
            // below the eyes.
            if (victim instanceof Player player && playerFor(player)
                    && player.getWorld() == point.getWorld()
                    && point.distanceSquared(player.getLocation()) < 115) {
                var target = player.getEyeLocation()
                        .subtract(0, .35, 0);
                state("fly");
                brain.mob.setGravity(false);
                // Within 1.5 blocks it takes one item from a random eligible slot and waits 1500
                // to 2999 ticks before the next theft.
                if (point.distanceSquared(target) < 2.25
                        && sight(point.clone().add(0, .26, 0), target)) {
                    var slots = foodSlots(player);
                    if (!slots.isEmpty()) {
                        int slot = slots.get(rng()
                                .nextInt(slots.size()));
                        var stack = player.getInventory().getItem(slot);
                        if (stack != null && !stack.isEmpty()) {
                            player.getInventory().setItem(slot,
                                    stack.getAmount() == 1 ? null
                                            : stack.asQuantity(
                                            stack.getAmount() - 1));
                            taken++;
                            stealDelay = rng().nextInt(1500, 3000);
                            peck = 7;
                            hold(stack.asOne());
                            // Flees 7 blocks straight away from the player and 2.5 up; directly
                            // overhead the direction defaults to positive x.
                            var away = point.toVector()
                                    .subtract(player.getLocation()
                                            .toVector()).setY(0);
                            if (away.lengthSquared() < .01)
                                away.setX(1);
                            goal = point.clone()
                                    .add(away.normalize().multiply(7))
                                    .add(0, 2.5, 0);
                            flee = 60;
                            state("flee");
                            victim = null;
                            return;
                        }
                    }
                } else {
                    steer(point, target, .27, .23, false);
                }
                return;
            }
        }
        // Ground food is looked up every 15 ticks, or every tick once a target exists.
        if (held == null
                && (brain.ticks % 15 == 0 || meal != null)) {
            if (meal == null || !meal.isValid())
                meal = nearestMeal(point, false);
            if (meal != null && meal.isValid()) {
                var target = meal.getLocation();
                state("fly");
                brain.mob.setGravity(false);
                // Picks up within about 0.85 blocks; a lobster tail thrown by a player may start a
                // treasure hunt, and any pickup delays theft by at least 600 to 1799 ticks.
                if (point.distanceSquared(target) < .72) {
                    var stack = meal.getItemStack().asOne();
                    var thrower = meal.getThrower();
                    if (pickup(point, meal)) {
                        if (tail(brain.owner.items.id(stack))
                                && thrower != null)
                            setTreasure(point, Bukkit.getPlayer(thrower));
                        stealDelay = Math.max(
                                stealDelay, rng().nextInt(600, 1800));
                        hold(stack);
                    }
                    meal = null;
                } else {
                    steer(point, target, .24, .2, false);
                }
                return;
            }
        }
        // A gull on land stays idle with gravity while rest lasts; touchdown keeps it idle for a
        // few ticks after landing even before isOnGround reports true.
        if (!wet && takeOff == 0 && rest > 0
                && (brain.mob.isOnGround() || touchdown > 0)) {
            touchdown = brain.mob.isOnGround() ? 0 : touchdown - 1;
            state("idle");
            brain.mob.setGravity(true);
            return;
        }
        // A new flight lasts 120 ticks from water or 85 to 154 from land and sets the length of
        // the next rest.
        if (takeOff == 0) {
            takeOff = wet ? 120 : rng().nextInt(85, 155);
            rest = rng().nextInt(65, 145);
            goal = null;
        }
        takeOff--;
        brain.mob.setGravity(false);
        state("fly");
        // In the last 28 ticks of a land flight it heads for the floor below if that is within 15
        // blocks, landing once within 0.3.
        if (takeOff < 29 && !wet) {
            var floor = EndFlight.floor(point.clone().add(0, .05, 0));
            if (floor != null
                    && point.distanceSquared(floor) < 225) {
                if (point.distanceSquared(floor) < .09) {
                    brain.mob.setGravity(true);
                    brain.mob.setVelocity(new Vector());
                    takeOff = 0;
                    touchdown = 9;
                    rest = rng().nextInt(65, 145);
                    state("idle");
                    return;
                }
                if (steer(point, floor, .2, .16, false)) {
                    // While the descent succeeds takeOff stays at least 1, so the flight cannot
                    // end mid-air.
                    takeOff = Math.max(1, takeOff);
                    return;
                }
            }
        }
        // Roam goals are renewed every 44 ticks or on arrival, leaning upward from the ground or
        // water and allowing descent in the air.
        if (goal == null || point.distanceSquared(goal) < .7
                || brain.ticks >= roamUntil) {
            goal = airGoal(point, 5, brain.mob.isOnGround() || wet
                    ? .9 : -.55, 2.1);
            roamUntil = brain.ticks + 44;
        }
        if (goal != null && !steer(point, goal, .21, .16, false)) {
            goal = null;
            // A blocked roam caps the remaining flight at 30 ticks, so the landing search starts
            // two ticks later.
            takeOff = Math.min(takeOff, 30);
        }
    }

    /**
     * Eating heals 4 and drops any use-remainder item, such as a container the food leaves behind.
     */
    private void eatHeld(Location point) {
        if (held == null) return;
        var stack = held;
        hold(null);
        heal(4);
        point.getWorld().spawnParticle(Particle.ITEM,
                point.clone().add(0, .4, 0), 6, .15, .12, .15, .02, stack);
        point.getWorld().playSound(point,
                Sound.ENTITY_GENERIC_EAT, .6f, 1.2f);
        var replacement = stack.getData(
                DataComponentTypes.USE_REMAINDER);
        if (replacement != null)
            point.getWorld().dropItemNaturally(
                    point, replacement.transformInto());
    }

    /**
     * Healing is capped at the max health attribute or, without one, the species' base health.
     */
    private void heal(double amount) {
        var max = brain.mob.getAttribute(Attribute.MAX_HEALTH);
        brain.mob.setHealth(Math.min(max == null
                ? brain.species.health : max.getValue(),
                brain.mob.getHealth() + amount));
    }

    /**
     * Only living players in survival or adventure mode count as targets.
     */
    private static boolean playerFor(Player player) {
        var mode = player.getGameMode();
        return !player.isDead() && (mode == GameMode.SURVIVAL
                || mode == GameMode.ADVENTURE);
    }

    /**
     * Creative players may also start a hunt; spectators, players in other worlds and missing
     * players may not.
     */
    private void setTreasure(Location point, Player player) {
        if (player == null || player.getWorld() != point.getWorld()
                || !playerFor(player)
                && player.getGameMode() != GameMode.CREATIVE)
            return;
        // Look for an X marker within 20 blocks on a held map.
        for (var stack : List.of(player.getInventory().getItemInOffHand(),
                player.getInventory().getItemInMainHand())) {
            // Only filled maps whose view belongs to this world are read, offhand first.
            if (stack.getType() != Material.FILLED_MAP
                    || !(stack.getItemMeta() instanceof MapMeta meta)
                    || meta.getMapView() == null
                    || meta.getMapView().getWorld()
                    != point.getWorld()) continue;
            var decorations = stack.getData(
                    DataComponentTypes.MAP_DECORATIONS);
            if (decorations == null) continue;
            for (var symbol : decorations.decorations()
                    .values()) {
                if (symbol.type() != MapCursor.Type.RED_X
                        && symbol.type() != MapCursor.Type.TARGET_X)
                    continue;
                int x = (int) Math.floor(symbol.x());
                int z = (int) Math.floor(symbol.z());
                // Uses the gull's own y, so the check is horizontal distance within 20 blocks (400
                // squared).
                if (new Location(point.getWorld(), x + .5,
                        point.getY(), z + .5)
                        .distanceSquared(point) <= 400) {
                    treasure = new int[] {x, z};
                    watch = 300;
                    flee = 0;
                    return;
                }
            }
        }
    }

    /**
     * Returns true when it handled the tick; watch drops on every call and clears the hunt at
     * zero.
     */
    private boolean treasure(Location point) {
        if (--watch <= 0) {
            treasure = null;
            store();
            return false;
        }
        var world = point.getWorld();
        int x = treasure[0], z = treasure[1];
        // An unloaded marker chunk hands the tick back to normal behaviour while watch keeps
        // counting.
        if (!world.isChunkLoaded(x >> 4, z >> 4))
            return false;
        // The target point is the first block above the highest motion-blocking block, leaves
        // excluded.
        int y = world.getHighestBlockYAt(x, z,
                HeightMap.MOTION_BLOCKING_NO_LEAVES) + 1;
        var dig = new Location(world, x + .5, y + .02, z + .5);
        var below = dig.getBlock().getRelative(0, -1, 0);
        // A spot that is unloaded, not air, too tight or more than 15 blocks above or below the
        // gull is skipped for this tick.
        if (!EndFlight.loaded(dig, .41) || !EndFlight.air(dig.getBlock())
                || !EndFlight.fit(brain.mob, dig)
                || Math.abs(y - point.getY()) > 15)
            return false;
        boolean solid = below.getType().isSolid()
                && !LavaHabitat.wet(below);
        // Arrival means within about 0.45 blocks, or about 0.65 when standing on solid ground in
        // the block below the spot.
        if (point.distanceSquared(dig) < .2
                || solid && point.clone().subtract(0, .04, 0)
                .getBlockY() == y - 1 && point.distanceSquared(dig) < .42) {
            // On first arrival the remaining watch is capped at 100 ticks and the held tail is
            // eaten.
            if (!state.equals("treasure")) {
                watch = Math.min(watch, 100);
                eatHeld(point);
            }
            // Gravity is on only over a solid block that LavaHabitat.wet does not report.
            brain.mob.setGravity(solid);
            brain.mob.setVelocity(new Vector());
            state("treasure");
            if (brain.ticks % 20 == 0)
                world.spawnParticle(Particle.HAPPY_VILLAGER,
                        dig.clone().add(0, .45, 0), 3, .14, .1, .14, 0);
            return true;
        }
        brain.mob.setGravity(false);
        state("fly");
        var approach = dig.clone().add(0, 1.05, 0);
        boolean horizontal = Math.hypot(point.getX() - dig.getX(),
                point.getZ() - dig.getZ()) < .52;
        // Away from the column and too low, the gull first climbs straight up to y + 1, then flies
        // across and descends onto the spot.
        if (!horizontal && point.getY() < y + .6)
            approach.set(point.getX(), y + 1, point.getZ());
        steer(point, horizontal ? dig : approach, .22, .17, false);
        return true;
    }

    private Location airGoal(
            Location point, int radius, double min, double max
    ) {
        for (int attempt = 0; attempt < 10; attempt++) {
            var target = point.clone().add(rng().nextDouble(
                            -radius, radius), rng()
                            .nextDouble(min, max),
                    rng().nextDouble(-radius, radius));
            target.setY(Math.clamp(target.getY(),
                    airBase - 2, airBase + 6.5));
            if (EndFlight.loaded(target, .42)
                    && EndFlight.air(target.getBlock())
                    && EndFlight.fit(brain.mob, target)
                    && sight(point.clone().add(0, .2, 0),
                    target.clone().add(0, .2, 0)))
                return target;
        }
        return null;
    }

    private void skelewag(Location point, boolean wet) {
        brain.mob.setGravity(!wet);
        if (!wet) {
            attackTick = 0;
            victim = null;
            goal = null;
            state("flop");
            // On land a grounded skelewag hops every 13 ticks with a small random sideways push.
            if (brain.mob.isOnGround() && brain.ticks % 13 == 0)
                brain.mob.setVelocity(new Vector(
                        rng().nextDouble(-.16, .16), .38,
                        rng().nextDouble(-.16, .16)));
            return;
        }
        if (attackWait > 0) attackWait--;
        if (point.getWorld().getDifficulty() == Difficulty.PEACEFUL) {
            victim = null;
            attackTick = 0;
        } else if (brain.ticks >= nextScan && attackTick == 0) {
            nextScan = brain.ticks + 10;
            victim = null;
            // 171 limits targets to about 13 blocks; only targets in water and in sight count.
            double best = 171;
            for (var entity : point.getWorld().getNearbyLivingEntities(
                    point, 13, 7, 13, candidate ->
                            candidate instanceof Dolphin
                                    || candidate instanceof Player player
                                    && playerFor(player))) {
                double range = point.distanceSquared(entity.getLocation());
                if (entity.isInWater() && range < best
                        && sight(point.clone().add(0, .59, 0),
                        entity.getLocation().add(0, .56, 0))) {
                    best = range;
                    victim = entity;
                }
            }
        }
        // The target is dropped when dead, in another world, out of water, no longer a valid
        // player, or 14 blocks away; the skelewag then roams with goals within 8 blocks.
        if (victim == null || victim.isDead()
                || victim.getWorld() != point.getWorld()
                || !victim.isInWater()
                || victim instanceof Player player && !playerFor(player)
                || point.distanceSquared(victim.getLocation()) >= 196) {
            attackTick = 0;
            victim = null;
            state("swim");
            if (goal == null || brain.ticks >= roamUntil
                    || point.distanceSquared(goal) < .7) {
                goal = wetGoal(point, 8);
                roamUntil = brain.ticks + 65;
            }
            if (goal != null && !steer(point, goal, .145, .13, true))
                goal = null;
            return;
        }
        var target = victim.getLocation().add(0, .31, 0);
        double range = point.distanceSquared(target);
        if (attackTick > 0) {
            face(point, target);
            brain.mob.setVelocity(new Vector());
            // A stab hits once, on frame 7; a slash hits on frames 5, 10, 15 and 20. Each needs
            // the target within about 2.6 blocks and in sight.
            if ((attackKind == 0 && attackTick == 7
                    || attackKind == 1 && attackTick % 5 == 0
                    && attackTick <= 20) && range < 7
                    && sight(point.clone().add(0, .5, 0), target)) {
                if (attackKind == 0) {
                    victim.damage(3, brain.mob);
                    var knock = target.toVector()
                            .subtract(point.toVector()).setY(0);
                    if (knock.lengthSquared() > .01)
                        victim.setVelocity(victim.getVelocity()
                                .add(knock.normalize().multiply(.27))
                                .add(new Vector(0, .11, 0)));
                } else {
                    // The slash hits every target in water around the victim.
                    for (var entity : point.getWorld()
                            .getNearbyLivingEntities(victim.getLocation(),
                                    1.7, 1.3, 1.7, candidate ->
                                            (candidate instanceof Dolphin
                                                    || candidate instanceof Player player
                                                    && playerFor(player))
                                                    && candidate.isInWater()))
                        if (sight(point.clone().add(0, .5, 0),
                                entity.getLocation().add(0, .3, 0)))
                            entity.damage(1.5, brain.mob);
                }
                // strikes counts hit frames, not entities hit.
                strikes++;
                store();
            }
            attackTick++;
            // A stab ends after frame 10 and a slash after frame 25, followed by a 17-tick pause.
            if (attackTick > (attackKind == 0 ? 10 : 25)) {
                attackTick = 0;
                attackWait = 17;
                state("swim");
            }
            return;
        }
        // Attacks start within about 2.1 blocks when not cooling down; the first ever attack is a
        // stab, later ones random.
        if (range < 4.5 && attackWait == 0
                && sight(point.clone().add(0, .5, 0), target)) {
            attackTick = 1;
            attackKind = strikes == 0 ? 0 : rng().nextInt(2);
            state(attackKind == 0 ? "stab" : "slash");
        } else if (range >= 2.55) {
            steer(point, target, .25, .16, true);
            state("swim");
        } else {
            brain.mob.setVelocity(new Vector());
        }
    }
}
