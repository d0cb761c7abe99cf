/*
 * Runs the per-tick behaviour of four cave species that share one AnimalBrain. DROPBEAR and
 * SKREECHER climb to a ceiling and hang there. MURMUR stretches a separate head toward prey.
 * UNDERMINER hides from players, fights back when hurt and points at ore it has picked up. The
 * constructor restores state from the mob's persistent data container. tick lowers the shared
 * interrupt and wait counters, then dispatches by species, and state() and store() write changes
 * back to the container. The static helpers decide biome, structure and spawn eligibility, while
 * hurt, drops, draw and close handle damage, loot, rendering and teardown.
 */
package io.github.caldano.alexsmobs;

import io.papermc.paper.math.Position;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Difficulty;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameEvent;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Cat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Warden;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

final class DeepFauna {
    /**
     * Keys for the values store() writes on the mob; the constructor reads back only CALLED,
     * INTERRUPT, ORE and ORE_TICKS.
     */
    private static final NamespacedKey MODE = Items.key("deep_mode");
    private static final NamespacedKey INTERRUPT = Items.key("deep_interrupt");
    private static final NamespacedKey CALLED = Items.key("deep_called");
    private static final NamespacedKey ORE = Items.key("deep_ore");
    private static final NamespacedKey ORE_TICKS = Items.key("deep_ore_ticks");
    private static final NamespacedKey HINT = Items.key("deep_hint");
    private static final NamespacedKey HIDDEN = Items.key("deep_hidden");
    private static final NamespacedKey CLAP = Items.key("deep_clap");

    private final AnimalBrain brain;
    /**
     * Set only for MURMUR; draw and close test headRig alone and assume neckRig is non-null
     * alongside it.
     */
    private final Rig.Instance headRig, neckRig;
    /**
     * Part entity placed at the murmur head while the neck is stretched; created through
     * brain.owner.partAt and released only via clearProxy.
     */
    private Cat headProxy;
    /**
     * Current murmur head position; it moves at most 0.25 blocks per tick and falls back to the
     * anchor when it gets lost.
     */
    private Location head;
    private LivingEntity foe;
    private String mode = "ground";
    /**
     * interrupt pauses ceiling behaviour, wait is a general cooldown used by every species, and
     * nextBite holds an absolute tick number, not a countdown.
     */
    private int interrupt, claps, wait, nextBite;
    private boolean called, hidden, falling;
    /**
     * Flip progress in [0,1], from upright (0) to hanging upside down (1).
     */
    private float flip;
    private Material ore;
    /**
     * Ticks left before the remembered ore is forgotten; ore and oreTicks are either both set or
     * both cleared.
     */
    private int oreTicks;
    /**
     * Occluding block that lies in front of a nearby ore of the remembered type; the underminer
     * faces it while in mining mode.
     */
    private Block hint;

    DeepFauna(AnimalBrain brain) {
        this.brain = brain;

        if (brain.species == Species.MURMUR) {
            headRig = brain.owner.partRig("murmur_head").new Instance();
            neckRig = brain.owner.partRig("murmur_neck").new Instance();
        } else {
            headRig = null;
            neckRig = null;
        }

        var data = brain.mob.getPersistentDataContainer();
        called = data.getOrDefault(CALLED, PersistentDataType.BYTE, (byte) 0) != 0;
        // Clamping keeps bad stored values inside the same limits the code itself sets: 0..400 for
        // interrupt and 0..3200 for ore ticks.
        interrupt = Math.clamp(data.getOrDefault(INTERRUPT, PersistentDataType.INTEGER, 0), 0, 400);
        // matchMaterial gives null for unknown names, and the "air" default gives AIR; ore()
        // rejects both cases below.
        ore = Material.matchMaterial(data.getOrDefault(ORE, PersistentDataType.STRING, "air"));
        oreTicks = Math.clamp(data.getOrDefault(ORE_TICKS, PersistentDataType.INTEGER, 0), 0, 3200);

        // Clears the pair unless it names a real ore with time left, so a leftover ORE without
        // ORE_TICKS is dropped.
        if (!ore(ore) || oreTicks == 0) {
            ore = null;
            oreTicks = 0;
        }

        // Writes straight back so the normalized values replace whatever was read.
        store();
    }

    /**
     * Matches on the namespaced biome key.
     */
    static boolean biome(Species species, NamespacedKey biome) {
        String id = biome.getKey(), space = biome.getNamespace();
        return switch (species) {
            case DROPBEAR ->
                    biome.toString().equals("minecraft:nether_wastes")
                            || biome.toString().equals("biomesoplenty:crystalline_chasm");
            case SKREECHER -> biome.toString().equals("minecraft:deep_dark");
            // Any vanilla biome passes except ids containing "ocean", mushroom_fields, deep_dark,
            // the_void and the_end; terralith biomes pass only under "cave/".
            case UNDERMINER, MURMUR -> (space.equals("minecraft")
                    && !id.contains("ocean") && !id.equals("mushroom_fields")
                    && !id.equals("deep_dark") && !id.equals("the_void")
                    && !id.equals("the_end"))
                    || (space.equals("terralith") && id.startsWith("cave/"));
            default -> false;
        };
    }

    /**
     * True only when the point passes EndFlight.loaded and sits inside a regular or mesa mineshaft
     * structure.
     */
    static boolean mineshaft(Location center) {
        return EndFlight.loaded(center, 0.0) && (center.getWorld().hasStructureAt(
                Position.block(center), Structure.MINESHAFT)
                || center.getWorld().hasStructureAt(
                Position.block(center), Structure.MINESHAFT_MESA));
    }

    static boolean spawn(Species species, Location location) {
        var world = location.getWorld();

        // DROPBEAR needs the Nether and the others need the overworld; no species spawns on
        // Peaceful.
        if (world.getEnvironment() != (species == Species.DROPBEAR
                ? World.Environment.NETHER : World.Environment.NORMAL)
                || world.getDifficulty() == Difficulty.PEACEFUL
                || !EndFlight.land(location)) {
            return false;
        }

        var block = location.getBlock();

        return switch (species) {
            case DROPBEAR -> block.getLightFromBlocks() <= 7
                    && roof(location, 16) != null;
            case SKREECHER -> block.getRelative(0, -1, 0).getType()
                    == Material.SCULK && block.getLightLevel() == 0
                    && roof(location, 14) != null;
            // Example: with block light 0 and sky light 14, y = -30 qualifies in any biome, but y
            // = -29 qualifies only in cherry_grove.
            case MURMUR -> block.getLightFromSky() < 15
                    && block.getLightFromBlocks() == 0 &&
                    (block.getY() <= -30 || block.getBiome()
                            .getKey().getKey().equals("cherry_grove"));
            case UNDERMINER -> block.getLightFromSky() < 15
                    && location.getY() < world.getSeaLevel()
                    && mineshaft(location);
            default -> false;
        };
    }

    /**
     * Scans straight up from the location's block for limit+1 blocks, stopping below the world's
     * max height.
     */
    private static Block roof(Location location, int limit) {
        if (!EndFlight.loaded(location, 0.01)) {
            return null;
        }

        var start = location.getBlock();

        for (int y = 0; y <= limit && start.getY() + y
                < location.getWorld().getMaxHeight(); y++) {
            var candidate = start.getRelative(0, y, 0);

            if (!EndFlight.air(candidate)) {
                // Only the first non-air block matters: if it does not occlude, there is no roof,
                // even when a solid block lies higher up.
                return candidate.getType().isOccluding() ? candidate : null;
            }
        }

        return null;
    }

    /**
     * Saves every field; the ore pair and the hint are removed when empty so old keys do not
     * outlive the state.
     */
    void store() {
        var data = brain.mob.getPersistentDataContainer();
        data.set(MODE, PersistentDataType.STRING, mode);
        data.set(INTERRUPT, PersistentDataType.INTEGER, interrupt);
        data.set(CALLED, PersistentDataType.BYTE, (byte) (called ? 1 : 0));
        data.set(CLAP, PersistentDataType.INTEGER, claps);
        data.set(HIDDEN, PersistentDataType.BYTE, (byte) (hidden ? 1 : 0));

        // Mirrors the constructor's rule that an ore only counts with ticks remaining.
        if (ore != null && oreTicks > 0) {
            data.set(ORE, PersistentDataType.STRING, ore.getKey().toString());
            data.set(ORE_TICKS, PersistentDataType.INTEGER, oreTicks);
        } else {
            data.remove(ORE);
            data.remove(ORE_TICKS);
        }

        if (hint != null) {
            data.set(HINT, PersistentDataType.INTEGER_ARRAY,
                    new int[]{hint.getX(), hint.getY(), hint.getZ()});
        } else {
            data.remove(HINT);
        }
    }

    /**
     * Writes to the container only on a real mode change, not on every tick that sets the same
     * mode.
     */
    private void state(String next) {
        if (!mode.equals(next)) {
            mode = next;
            store();
        }
    }

    /**
     * Human-readable label for each mode; clap shows the current count and mining shows the
     * remembered ore.
     */
    String status() {
        return switch (mode) {
            case "rising" -> "устремляется к потолку";
            case "ceiling" -> "держится за потолок";
            case "drop" -> "падает сверху";
            case "clap" -> "зовёт смотрителя · " + claps;
            case "neck" -> "вытянул голову";
            case "hidden" -> "скрылся";
            case "mining" -> "показывает руду: " + ore;
            case "recoil" -> "потерял опору";
            default -> "на земле";
        };
    }

    boolean hidden() {
        return hidden;
    }

    boolean extending() {
        return mode.equals("neck");
    }

    boolean clapping() {
        return mode.equals("clap");
    }

    boolean mining() {
        return mode.equals("mining");
    }

    /**
     * Maps flip 0..1 to 0..π radians.
     */
    float roll() {
        return flip * (float) Math.PI;
    }

    /**
     * Lift is height × 0.5 × (1 − cos roll): with height 1.2 and flip 0.5, cos(π/2) = 0 gives 0.6,
     * and flip 1 gives the full 1.2.
     */
    double renderLift() {
        return brain.mob.getHeight() * 0.5 * (1.0 - Math.cos(roll()));
    }

    /**
     * Compares by UUID, so a stale proxy reference still matches the same entity.
     */
    boolean ownsHead(Entity entity) {
        return headProxy != null && headProxy.getUniqueId()
                .equals(entity.getUniqueId());
    }

    /**
     * Exhibit and AI-less mobs skip all behaviour but keep the murmur head on its anchor; only the
     * AI-less path also removes the proxy.
     */
    void tick(Location location) {
        if (brain.exhibit()) {
            if (brain.species == Species.MURMUR) {
                head = anchor(location);
            }
            return;
        }

        if (!brain.mob.hasAI()) {
            if (brain.species == Species.MURMUR) {
                head = anchor(location);
                clearProxy();
            }

            return;
        }

        // Counters go down before dispatch, so species code sees 0 on the tick a cooldown ends.
        if (interrupt > 0) {
            interrupt--;
        }

        if (wait > 0) {
            wait--;
        }

        switch (brain.species) {
            case DROPBEAR, SKREECHER -> ceilingTick(location);
            case MURMUR -> murmur(location);
            case UNDERMINER -> ghost(location);
            default -> {
            }
        }

        // Claps and other counters change without a mode change, so a full save runs every 20
        // ticks as well.
        if (brain.ticks % 20 == 0) {
            store();
        }
    }

    /**
     * Returns null on Peaceful; otherwise picks the nearest match by squared distance, or null if
     * there is none.
     */
    private LivingEntity target(Location from, double reach,
                                boolean villagers, boolean requireVisible) {
        if (from.getWorld().getDifficulty() == Difficulty.PEACEFUL) {
            return null;
        }

        // The vertical half-size is capped at 18 even when reach is larger; villagers count only
        // when asked, and invisible targets are skipped only when requireVisible is set.
        return from.getWorld().getNearbyLivingEntities(from, reach,
                        Math.min(reach, 18.0), reach,
                        entity -> (entity instanceof Player
                                || (villagers && entity instanceof Villager))
                                && Targeting.attackable(brain, entity)
                                && (!requireVisible || !entity.hasPotionEffect(
                                PotionEffectType.INVISIBILITY))
                                && brain.mob.hasLineOfSight(entity)).stream()
                .min(Comparator.comparingDouble(entity -> entity.getLocation()
                        .distanceSquared(from))).orElse(null);
    }

    private static double horizontal(Location first, Location second) {
        return Math.hypot(first.getX() - second.getX(),
                first.getZ() - second.getZ());
    }

    /**
     * Ceiling clinging for DROPBEAR and SKREECHER. A landing from a drop is handled first, then
     * hanging at the roof, then climbing toward it, then ground behaviour.
     */
    private void ceilingTick(Location location) {
        boolean dropbear = brain.species == Species.DROPBEAR;
        var roof = roof(location, 16);
        // Space between the mob's top and the roof's underside. Example: roof at y 70, mob at
        // 67.0, height 0.9 gives 70 − 67 − 0.9 − 0.025 = 2.075. The 99 used when there is no roof
        // fails both the hang and climb ranges.
        double gap = roof == null
                ? 99 : roof.getY() - location.getY() - brain.mob.getHeight() - 0.025;

        // Retargets every fifth tick, or at once when the foe stops being attackable; the dropbear
        // uses reach 18 and includes villagers, the skreecher uses reach 20 and skips invisible
        // players.
        if (brain.ticks % 5 == 1 || !Targeting.attackable(brain, foe)) {
            foe = target(location, dropbear ? 18 : 20, dropbear, !dropbear);
        }

        // While dropping, flip unwinds 0.18 per tick; landing sets a 70-tick wait before the next
        // climb.
        if (falling) {
            flip = Math.max(0, flip - 0.18f);

            if (brain.mob.isOnGround()) {
                falling = false;
                wait = 70;
                location.getWorld().spawnParticle(Particle.CLOUD,
                        location.clone().add(0, 0.15, 0),
                        9, 0.48, 0.1, 0.48, 0.015);

                // Hits attackable entities within squared distance 6.1 (about 2.47 blocks) that
                // the mob can see, for 2 to just under 7 damage.
                for (var entity : location.getWorld().getNearbyLivingEntities(
                        location, 2.4, 1.7, 2.4)) {
                    if (Targeting.attackable(brain, entity)
                            && entity.getLocation().distanceSquared(location) <= 6.1
                            && brain.mob.hasLineOfSight(entity)) {
                        // Health plus absorption is compared before and after, so only a hit that
                        // actually landed knocks the entity upward.
                        double before = entity.getHealth()
                                + entity.getAbsorptionAmount();
                        entity.damage(ThreadLocalRandom.current().nextDouble(2, 7),
                                brain.mob);

                        if (entity.getHealth()
                                + entity.getAbsorptionAmount() < before) {
                            entity.setVelocity(entity.getVelocity().setY(0.39));
                        }
                    }
                }

                state("ground");
            }

            return;
        }

        // A gap between -0.2 and 0.14 means the mob is already at the roof; water, lava or a
        // pending interrupt stop it from hanging.
        boolean up = interrupt == 0 && !brain.mob.isInWater()
                && !brain.mob.isInLava() && gap >= -0.2 && gap < 0.14;

        if (up) {
            brain.halt();
            brain.mob.setGravity(false);
            brain.mob.setFallDistance(0);
            // Small corrective push that keeps it snug: a gap of 0.1 gives +0.07 and a gap of -0.1
            // gives -0.07.
            brain.mob.setVelocity(new Vector(0,
                    Math.clamp(gap, -0.07, 0.07), 0));
            flip = Math.min(1, flip + 0.19f);

            // Drops only when almost fully flipped, with the foe within 2.5 blocks horizontally
            // and more than 1.7 blocks below.
            if (dropbear && foe != null
                    && flip > 0.93f && horizontal(location, foe.getLocation()) < 2.5
                    && location.getY() - foe.getLocation().getY() > 1.7) {
                brain.mob.setGravity(true);
                brain.mob.setVelocity(new Vector(0, -0.3, 0));
                falling = true;
                state("drop");
                return;
            }

            // A skreecher claps only while it sees a visible foe within 19 blocks horizontally and
            // is not blinded.
            if (!dropbear && foe != null && horizontal(location,
                    foe.getLocation()) <= 19 && brain.mob.hasLineOfSight(foe)
                    && !foe.hasPotionEffect(PotionEffectType.INVISIBILITY)
                    && !brain.mob.hasPotionEffect(PotionEffectType.BLINDNESS)) {
                if (claps == 0) {
                    AnimalBrain.play(location, "alexsmobs:skreecher_detect", 2.3f);
                }

                claps++;
                state("clap");

                // Every 8th clap roars and emits a game event, and every 16th also angers wardens
                // within 28 blocks by 15; every 15th plays the call. Example: clap 16 does both
                // roar and anger, clap 30 only calls.
                if (claps % 8 == 0) {
                    AnimalBrain.play(location, "alexsmobs:skreecher_clap", 2);
                    location.getWorld().sendGameEvent(brain.mob,
                            GameEvent.ENTITY_ROAR, location.toVector());
                    location.getWorld().spawnParticle(
                            Particle.SCULK_CHARGE_POP, location.clone().add(0, 0.25, 0),
                            5, 0.35, 0.22, 0.35, 0);

                    if (claps % 16 == 0) {
                        for (var warden : location.getWorld()
                                .getNearbyEntitiesByType(Warden.class, location, 28)) {
                            warden.increaseAnger(brain.mob, 15);
                        }
                    }
                }

                if (claps % 15 == 0) {
                    AnimalBrain.play(location, "alexsmobs:skreecher_call", 2.5f);
                }

                // Once 100 claps are reached, the warden call is tried a single time, because
                // called is persisted.
                if (claps >= 100 && !called) {
                    callWarden(location);
                }
            } else {
                // Losing the target resets the count, so the thresholds start over.
                claps = 0;
                state("ceiling");
            }

            return;
        }

        // Away from the roof, claps reset and the mob unflips at 0.16 per tick.
        claps = 0;
        flip = Math.max(0, flip - 0.16f);
        // A dropbear with a foe keeps climbing only if it was already rising, so it chases instead
        // of starting a climb. EndFlight.fit is checked at a point min(0.34, gap) above the mob.
        boolean jump = gap >= 0.14 && gap <= 14 && wait == 0 && interrupt == 0
                && (!dropbear || foe == null || mode.equals("rising"))
                && !brain.mob.isInWater() && !brain.mob.isInLava()
                && EndFlight.fit(brain.mob, location.clone().add(0,
                Math.min(0.34, gap), 0));

        if (jump) {
            brain.halt();
            brain.mob.setGravity(false);
            brain.mob.setFallDistance(0);
            // Rise speed is min(0.32, gap × 0.76): a gap of 0.3 gives 0.228, and a gap of 2 caps
            // at 0.32.
            brain.mob.setVelocity(new Vector(0,
                    Math.min(0.32, gap * 0.76), 0));
            state("rising");
            return;
        }

        // Gravity comes back whenever the mob neither hangs nor climbs; mode reads "recoil" while
        // an interrupt is pending.
        brain.mob.setGravity(true);
        state(interrupt > 0 ? "recoil" : "ground");

        // The dropbear's ground chase runs every fifth tick; it bites within squared distance 4.8
        // (about 2.19 blocks) and otherwise walks toward the foe.
        if (dropbear && foe != null && brain.ticks % 5 == 1) {
            brain.mob.lookAt(foe, 32, 25);

            if (location.distanceSquared(foe.getLocation()) <= 4.8
                    && brain.mob.hasLineOfSight(foe)) {
                brain.halt();

                // `nextBite` holds the tick of the next allowed bite, giving 23 ticks between hits.
                if (nextBite <= brain.ticks) {
                    foe.damage(2, brain.mob);
                    nextBite = brain.ticks + 23;
                }
            } else {
                brain.move(foe.getLocation(), 1.1);
            }
        }
    }

    /**
     * Needs the skreecher-summon-warden config flag (default true) and the SPAWN_WARDENS game
     * rule.
     */
    private void callWarden(Location location) {
        var world = location.getWorld();

        if (!brain.owner.plugin().getConfig().getBoolean(
                "skreecher-summon-warden", true)
                || !Boolean.TRUE.equals(world.getGameRuleValue(
                GameRules.SPAWN_WARDENS))) {
            return;
        }

        // called is set and saved before the search, so the summon is never tried again even if no
        // warden spawns.
        called = true;
        store();
        // Searches at most 20 blocks down, never lower than one above the world's minimum height.
        int floor = Math.max(world.getMinHeight() + 1, location.getBlockY() - 20);

        for (int y = location.getBlockY(); y >= floor; y--) {
            var place = new Location(world, location.getX(), y, location.getZ());

            // Only the first spot passing EndFlight.land is considered; the method returns after
            // it whether or not a warden spawns there.
            if (!EndFlight.land(place)) {
                continue;
            }

            // Spawns only in the deep dark with air two blocks up and no warden within 42 blocks.
            if (biome(Species.SKREECHER, place.getBlock().getBiome().getKey())
                    && EndFlight.air(place.getBlock().getRelative(0, 2, 0))
                    && world.getNearbyEntitiesByType(Warden.class, place, 42).isEmpty()) {
                world.spawn(place, Warden.class, CreatureSpawnEvent.SpawnReason.CUSTOM, warden -> {
                    warden.addScoreboardTag("alexsmobs.skreecher_warden");
                    warden.increaseAnger(brain.mob, 79);
                });
            }

            return;
        }
    }

    /**
     * Neck base, 1.55 blocks above the feet.
     */
    private Location anchor(Location location) {
        return location.clone().add(0, 1.55, 0);
    }

    private void murmur(Location location) {
        var anchor = anchor(location);

        // Resets the head when it is unset, in another world, or more than 18 blocks (324 = 18²)
        // from the anchor.
        if (head == null || head.getWorld() != location.getWorld()
                || head.distanceSquared(anchor) > 324) {
            head = anchor;
        }

        // Reach 15, players only, invisible players skipped, rechecked every fifth tick.
        if (brain.ticks % 5 == 1) {
            foe = target(location, 15, false, true);
        }

        var goal = anchor;

        // Aims just below the foe's eyes only when off cooldown, in sight, and reachable along a
        // clear line from above the anchor; otherwise the head heads home.
        if (wait == 0 && Targeting.attackable(brain, foe)
                && brain.mob.hasLineOfSight(foe)) {
            goal = foe.getEyeLocation().subtract(0, 0.16, 0);

            if (!clear(anchor.clone().add(0, 0.25, 0), goal)) {
                goal = anchor;
            }
        }

        // Caps each move at 0.25 blocks: a squared length above 0.0625 is scaled to 0.25, so a
        // goal 2 blocks away takes about 8 ticks.
        var step = goal.toVector().subtract(head.toVector());

        if (step.lengthSquared() > 0.0625) {
            step.normalize().multiply(0.25);
        }

        var next = head.clone().add(step);

        // Snaps to the anchor when within about 0.29 blocks (0.085 squared).
        if (next.distanceSquared(anchor) < 0.085) {
            next = anchor;
        }

        // A blocked line from the anchor to the new head position pulls the head back and pauses
        // it for 22 ticks.
        if (!clear(anchor.clone().add(0, 0.19, 0),
                next.clone().add(0, 0.22, 0))) {
            next = anchor;
            wait = 22;
        }

        head = next;
        // Squared distance; above 0.65 (about 0.81 blocks) the neck counts as stretched and the
        // body stops moving.
        double length = head.distanceSquared(anchor);

        if (length > 0.65) {
            brain.halt();

            // Drops a proxy that has become invalid or changed world so a new one can be made.
            if (headProxy != null && (!headProxy.isValid()
                    || headProxy.getWorld() != location.getWorld())) {
                clearProxy();
            }

            // Creation is tried only on ticks where ticks % 8 == 1, so failed attempts repeat at
            // most every 8 ticks.
            if (headProxy == null && brain.ticks % 8 == 1
                    && EndFlight.loaded(head, 0.32)) {
                headProxy = brain.owner.partAt(brain, head, 0.79, 0);
            }

            // A failed teleport removes the proxy, retracts the head and waits 29 ticks.
            if (headProxy != null && EndFlight.loaded(head, 0.32)
                    && !headProxy.teleport(head)) {
                clearProxy();
                head = anchor;
                wait = 29;
            }

            // The anger sound plays only on entering neck mode, not on every tick.
            if (!mode.equals("neck")) {
                AnimalBrain.play(location, "alexsmobs:murmur_anger", 1.4f);
            }

            state("neck");

            // Bites when the head is within about 1.13 blocks (1.28 squared) of the foe's eyes
            // with a clear line; the 62-tick wait also sends the head home, since aiming needs
            // wait == 0.
            if (headProxy != null && wait == 0
                    && Targeting.attackable(brain, foe)
                    && head.distanceSquared(foe.getEyeLocation()) < 1.28
                    && clear(head.clone().add(0, 0.25, 0), foe.getEyeLocation())) {
                foe.damage(5, brain.mob);
                AnimalBrain.play(head, "alexsmobs:murmur_attack", 1);
                wait = 62;
            }
        } else {
            clearProxy();
            state("ground");
        }
    }

    /**
     * Line-of-sight test between two points in the same world, up to 24 blocks apart.
     */
    static boolean clear(Location first, Location second) {
        if (first.getWorld() != second.getWorld()) {
            return false;
        }

        double distance = first.distance(second);

        if (distance > 24) {
            return false;
        }

        var step = second.toVector().subtract(first.toVector());

        // Near-zero distance has no direction to trace, so only the start point's load check
        // decides.
        if (distance < 0.035) {
            return EndFlight.loaded(first, 0);
        }

        // Normalized because rayTraceBlocks takes a direction and a separate maximum distance.
        step.multiply(1 / distance);
        // Samples parts + 1 points at most 4 blocks apart: distance 10 gives parts 3 and checks at
        // 0, 3.33, 6.67 and 10.
        int parts = Math.max(1, (int) Math.ceil(distance / 4));

        for (int i = 0; i <= parts; i++) {
            if (!EndFlight.loaded(first.clone()
                    .add(step.clone().multiply(distance * i / parts)), 0.1)) {
                return false;
            }
        }

        // Fluids are ignored and passable blocks skipped; any block hit means the line is blocked.
        return first.getWorld().rayTraceBlocks(first, step, distance,
                FluidCollisionMode.NEVER, true) == null;
    }

    private void clearProxy() {
        if (headProxy != null) {
            brain.owner.removePart(headProxy);
            headProxy = null;
        }
    }

    /**
     * Renders only for MURMUR; when not visible, the rigs and the proxy are torn down.
     */
    void draw(Location location, boolean visible) {
        if (headRig == null) {
            return;
        }

        if (!visible) {
            headRig.close();
            neckRig.close();
            clearProxy();
            return;
        }

        var anchor = anchor(location);
        var displayed = head == null ? anchor : head.clone();
        // In neck mode with a foe in the same world, the head yaw comes from the head-to-foe
        // direction in the x/z plane; otherwise it follows the body yaw.
        float yaw = (foe != null && foe.getWorld() == displayed.getWorld()
                && mode.equals("neck"))
                ? (float) Math.toDegrees(Math.atan2(displayed.getX()
                - foe.getX(), foe.getZ() - displayed.getZ()))
                : brain.mob.getBodyYaw();
        headRig.drawMurmurHead(brain, displayed, yaw,
                mode.equals("neck"));

        // The neck is drawn only when the head is more than about 0.42 blocks (0.18 squared) from
        // the anchor.
        if (anchor.distanceSquared(displayed) > 0.18) {
            neckRig.drawMurmurNeck(brain,
                    anchor.clone().subtract(0, 0.1, 0),
                    displayed.clone().add(0, 0.05, 0));
        } else {
            neckRig.close();
        }
    }

    /**
     * Exhibit mobs ignore damage.
     */
    void hurt(LivingEntity foe) {
        if (brain.exhibit()) {
            return;
        }

        // A hit skreecher lets go and falls, clears its claps, and cannot cling for 220 ticks.
        if (brain.species == Species.SKREECHER) {
            interrupt = 220;
            claps = 0;
            brain.mob.setGravity(true);
            brain.mob.setVelocity(new Vector(0, -0.24, 0));
            state("recoil");
            store();
            return;
        }

        // A hit underminer turns on an attackable attacker for 140 ticks and stops hiding.
        if (brain.species == Species.UNDERMINER
                && Targeting.attackable(brain, foe)) {
            this.foe = foe;
            wait = 140;
            hidden = false;
            store();
        }
    }

    /**
     * True only for the listed damage cause names.
     */
    static boolean ghostDamage(String cause) {
        return switch (cause) {
            case "magic", "indirect_magic", "wither",
                 "dragon_breath", "sonic_boom", "generic_kill",
                 "out_of_world" -> true;
            default -> false;
        };
    }

    /**
     * Any block material whose enum name ends in _ORE, plus ancient debris.
     */
    private static boolean ore(Material material) {
        return material != null && material.isBlock()
                && (material.name().endsWith("_ORE")
                || material == Material.ANCIENT_DEBRIS);
    }

    /**
     * Underminer behaviour, in priority order: ore upkeep, retaliation, hiding from players,
     * pointing at ore, then idle wandering.
     */
    private void ghost(Location location) {
        // Counts down and forgets the ore and its hint on the tick the timer reaches zero.
        if (oreTicks > 0 && --oreTicks == 0) {
            ore = null;
            hint = null;
            store();
        }

        // Every 8 ticks looks for a thrown, plain (non-custom) ore item in a clear line from chest
        // height.
        if (brain.ticks % 8 == 1) {
            var drop = location.getWorld().getNearbyEntitiesByType(Item.class,
                            location, 1.9, 1.25, 1.9, item ->
                                    item.getThrower() != null
                                            && ore(item.getItemStack().getType())
                                            && brain.owner.items.id(item.getItemStack()) == null
                                            && clear(location.clone().add(0, 0.65, 0),
                                            item.getLocation())).stream()
                    .findFirst().orElse(null);

            // Proceeds only if no listener cancels the pickup event; the item's validity and type
            // are checked again because the event can run other code.
            if (drop != null && new EntityPickupItemEvent(brain.mob, drop, 0).callEvent()
                    && drop.isValid()
                    && ore(drop.getItemStack().getType())) {
                ore = drop.getItemStack().getType();
                // Remembers the ore for 2000 to 3199 ticks.
                oreTicks = ThreadLocalRandom.current().nextInt(2000, 3200);
                drop.remove();
                hint = null;
                AnimalBrain.play(location, "alexsmobs:underminer_idle", 1.05f);
                store();
            }
        }

        // While the hurt cooldown runs, it chases and bites within 2 blocks (squared 4) every 24
        // ticks, repathing every 6 ticks.
        if (wait > 0 && Targeting.attackable(brain, foe)) {
            hidden = false;
            state("ground");
            brain.mob.lookAt(foe, 30, 25);

            if (location.distanceSquared(foe.getLocation()) < 4
                    && brain.mob.hasLineOfSight(foe)) {
                brain.halt();

                if (nextBite <= brain.ticks) {
                    foe.damage(3, brain.mob);
                    nextBite = brain.ticks + 24;
                }
            } else if (brain.ticks % 6 == 1) {
                brain.move(foe.getLocation(), 1);
            }

            return;
        }

        boolean oldHidden = hidden;
        // Hide radius from config, default 8, clamped to 0..24; 0 turns hiding off.
        double range = Math.clamp(brain.owner.plugin().getConfig()
                .getDouble("underminer-hide-distance", 8), 0, 24);

        // Hides only while it remembers no ore and an attackable player is inside the radius; the
        // box query is narrowed to a true sphere.
        hidden = ore == null && range > 0 && !location.getWorld()
                .getNearbyPlayers(location, range, player -> Targeting.attackable(brain, player)
                        && location.distanceSquared(player.getLocation())
                        < range * range).isEmpty();

        if (oldHidden != hidden) {
            store();
        }

        if (hidden) {
            hint = null;
            state("hidden");
            brain.halt();
            return;
        }

        // The hint is refreshed every 35 ticks while an ore is remembered.
        if (ore != null && brain.ticks % 35 == 1) {
            hint = findHint(location);
            store();
        }

        // A hint in an unloaded spot or no longer occluding is dropped.
        if (hint != null && (!EndFlight.loaded(hint.getLocation(), 0)
                || !hint.getType().isOccluding())) {
            hint = null;
            store();
        }

        if (hint != null) {
            var center = hint.getLocation().add(0.5, 0.5, 0.5);
            brain.mob.lookAt(center, 35, 28);
            brain.halt();
            state("mining");

            if (brain.ticks % 10 == 1) {
                var eye = brain.mob.getEyeLocation();
                var direction = center.toVector().subtract(eye.toVector());
                // Particles appear 0.51 short of the block centre along the eye line, so roughly
                // on the face toward the mob, but at least 0.05 from the eye.
                var particle = direction.lengthSquared() < 0.05 ? center
                        : eye.add(direction.normalize().multiply(Math.max(
                        0.05, eye.distance(center) - 0.51)));

                location.getWorld().spawnParticle(Particle.BLOCK, particle, 12,
                        0.12, 0.12, 0.12, 0.025, hint.getBlockData());
                location.getWorld().playSound(particle,
                        hint.getBlockSoundGroup().getHitSound(),
                        SoundCategory.NEUTRAL, 0.75f, 1.1f);
            }

            return;
        }

        state("ground");

        // Idle wandering is tried every 85 ticks, only when no path is active.
        if (brain.ticks % 85 == 1 && !brain.mob.getPathfinder().hasPath()) {
            brain.seekLand(location, null, 2, 6, 0.65);
        }
    }

    // Finds the occluding block covering the nearest remembered ore nearby.
    private Block findHint(Location location) {
        // Scans a 13×13×9 box around the feet for the remembered ore and ray traces to each one
        // from 1.1 above the feet. It keeps the first block hit when that block is not the ore,
        // occludes, and lies within 2 blocks of it.
        var world = location.getWorld();
        var eye = location.clone().add(0, 1.1, 0);
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        int checked = 0;

        for (int x = location.getBlockX() - 6; x <= location.getBlockX() + 6; x++) {
            for (int z = location.getBlockZ() - 6; z <= location.getBlockZ() + 6; z++) {
                // Skips whole columns in unloaded chunks; x >> 4 and z >> 4 give chunk
                // coordinates.
                if (!world.isChunkLoaded(x >> 4, z >> 4)) {
                    continue;
                }

                for (int y = Math.max(world.getMinHeight(), location.getBlockY() - 4);
                     y <= Math.min(world.getMaxHeight() - 1, location.getBlockY() + 4); y++) {
                    var block = world.getBlockAt(x, y, z);

                    if (block.getType() != ore) {
                        continue;
                    }

                    var oreCenter = block.getLocation().add(0.5, 0.5, 0.5);
                    double distance = eye.distanceSquared(oreCenter);

                    // Only ores nearer than the current best are tried, ores closer than 0.2
                    // blocks are skipped, and at most 16 ray traces run.
                    if (distance >= bestDistance || distance < 0.04
                            || checked >= 16) {
                        continue;
                    }

                    var direction = oreCenter.toVector().subtract(eye.toVector());
                    // Checks that every point along the line, at most 4 blocks apart, is loaded
                    // before tracing.
                    int steps = Math.max(1,
                            (int) Math.ceil(Math.sqrt(distance) / 4));
                    boolean seen = true;

                    for (int step = 0; step <= steps; step++) {
                        if (!EndFlight.loaded(eye.clone().add(direction.clone()
                                .multiply((double) step / steps)), 0.1)) {
                            seen = false;
                            break;
                        }
                    }

                    if (!seen) {
                        continue;
                    }

                    // The trace budget counts only candidates that pass the load check.
                    checked++;
                    var hit = world.rayTraceBlocks(eye, direction,
                            Math.sqrt(distance), FluidCollisionMode.NEVER, true);

                    if (hit != null && hit.getHitBlock() != null
                            && !block.equals(hit.getHitBlock())
                            && hit.getHitBlock().getType().isOccluding()
                            && hit.getHitBlock().getLocation().distanceSquared(
                            block.getLocation()) <= 4) {
                        best = hit.getHitBlock();
                        bestDistance = distance;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Only a non-exhibit underminer killed by a player has a 50% chance to add a ghostly pickaxe.
     */
    void drops(List<ItemStack> drops) {
        if (!brain.exhibit() && brain.species == Species.UNDERMINER
                && brain.mob.getKiller() != null
                && ThreadLocalRandom.current().nextBoolean()) {
            drops.add(brain.owner.items.make("ghostly_pickaxe"));
        }
    }

    /**
     * Removes the proxy and closes both rigs when present.
     */
    void close() {
        clearProxy();

        if (headRig != null) {
            headRig.close();
            neckRig.close();
        }
    }
}
