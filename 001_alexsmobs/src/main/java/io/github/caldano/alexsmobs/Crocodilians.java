/*
 * Runs the per-tick behaviour of a crocodile or caiman that an AnimalBrain wraps. The constructor
 * reads the tamer's UUID and the saved order from the mob's persistent data. interact lets the
 * tamer cycle orders, feed or heal the reptile. tick blends the swim and bask animation values,
 * then picks one activity in priority order: breeding, staying, fighting, following the tamer,
 * basking or wandering toward a random goal. Movement goes through go and stop: on land they hand
 * off to the brain's pathing, and in water they set velocity directly while gravity is off. parts
 * keeps extra hitbox entities placed along model bones, and close must run to remove them and
 * restore gravity.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class Crocodilians {

    /**
     * Holds the tamer's UUID as a string. valid also reads this key on other mobs, so reptiles
     * with the same tamer never target each other.
     */
    private static final NamespacedKey TAMER = Items.key("reptile_owner");
    /**
     * Saved order: 0 wander, 1 follow, 2 stay.
     */
    private static final NamespacedKey ORDER = Items.key("reptile_order");
    /**
     * Set to 1 for reptiles that spawned in a desert-like biome. skin uses it only for crocodiles.
     */
    private static final NamespacedKey SAND = Items.key("crocodile_sandy");
    /**
     * Makes the grown-up scute drop happen once per mob, even across reloads.
     */
    private static final NamespacedKey MATURED = Items.key("crocodile_matured");
    /**
     * Vanilla types that both species hunt. Crocodiles also hunt the livestock listed in hunts.
     */
    private static final Set<EntityType> PREY = Set.of(EntityType.SALMON, EntityType.COD,
            EntityType.TROPICAL_FISH, EntityType.CHICKEN, EntityType.RABBIT, EntityType.FROG, EntityType.PARROT);

    private final AnimalBrain animal;
    private final boolean croc;
    /**
     * One slot per model part, 6 for a crocodile and 2 for a caiman. Each index matches the same
     * index in CROC or CAIMAN.
     */
    private final Animals[] parts;
    private final UUID tamer;
    private int command;
    /**
     * Tick before which no new target search runs.
     */
    private int scan;
    private int nextBite;
    /**
     * Tick at which the last bite started. Starting at -1000 keeps bite() large and keeps "bite"
     * out of status until a real bite.
     */
    private int biteAt = -1000;
    /**
     * Consecutive ticks spent close to a mate. Reset whenever the pair drifts apart.
     */
    private int pairTicks;
    private int decision;
    private int baskUntil;
    /**
     * swimming and rest are smoothed 0..1 blends for animation. swimPitch follows vertical swim
     * speed.
     */
    private float swimming;
    private float rest;
    private float swimPitch;
    private LivingEntity target;
    private Location drift;
    /**
     * True only while this class has turned gravity off. restoreGravity then never re-enables
     * gravity that something else disabled.
     */
    private boolean ownedGravity;
    /**
     * Baby state seen on the last tick, used to detect the moment of growing up.
     */
    private boolean young;

    Crocodilians(AnimalBrain animal) {
        this.animal = animal;
        croc = animal.species == Species.CROCODILE;
        parts = new Animals[(croc ? CROC : CAIMAN).length];
        // A missing or malformed UUID string leaves tamer null, so the reptile counts as wild.
        String raw = animal.mob.getPersistentDataContainer().get(TAMER, PersistentDataType.STRING);
        UUID parsed = null;
        try {
            if (raw != null) {
                parsed = UUID.fromString(raw);
            }
        } catch (IllegalArgumentException ignored) {
        }
        tamer = parsed;
        // Wild reptiles always wander. Tamed ones default to stay, and out-of-range saved values
        // are clamped, so a stored 5 becomes 2.
        command = tamer == null ? 0 : Math.clamp(animal.mob.getPersistentDataContainer()
                .getOrDefault(ORDER, PersistentDataType.INTEGER, 2), 0, 2);
        young = !animal.mob.isAdult();
        decision = animal.ticks + 30;
    }

    /**
     * Reads only the path of the biome key, so the namespace is ignored when matching the listed
     * names.
     */
    static void colour(Animals animal, Location location) {
        String biome = location.getBlock().getBiome().getKey().getKey();
        if (Set.of("desert", "badlands", "red_oasis", "desert_oasis").contains(biome)) {
            animal.getPersistentDataContainer().set(SAND, PersistentDataType.BYTE, (byte) 1);
        }
    }

    /**
     * Newly imprinted reptiles start on the stay order.
     */
    static void imprint(Animals animal, Player player) {
        PersistentDataContainer data = animal.getPersistentDataContainer();
        data.set(TAMER, PersistentDataType.STRING, player.getUniqueId().toString());
        data.set(ORDER, PersistentDataType.INTEGER, 2);
    }

    String skin() {
        return croc && animal.mob.getPersistentDataContainer().has(SAND)
                ? "crocodile_sand" : animal.species.id;
    }

    /**
     * A blend above 0.55 selects swim or bask. "bite" shows for the first 15 ticks after a bite
     * starts.
     */
    String status() {
        return (swimming > 0.55F ? "swim" : rest > 0.55F ? "bask" : "land")
                + (animal.ticks - biteAt < 15 ? "; bite" : "")
                + (tamer == null ? "; wild" : "; " + orderName());
    }

    private String orderName() {
        return switch (command) {
            case 1 -> "follow";
            case 2 -> "stay";
            default -> "wander";
        };
    }

    float swimming() {
        return swimming;
    }

    float rest() {
        return rest;
    }

    float pitch() {
        return swimPitch;
    }

    /**
     * Ticks since the last bite started, used to time the bite animation.
     */
    int bite() {
        return animal.ticks - biteAt;
    }

    /**
     * Babies and reptiles told to stay do not retaliate.
     */
    void hurt(LivingEntity attacker) {
        if (valid(attacker) && animal.mob.isAdult() && command != 2) {
            target = attacker;
        }
    }

    /**
     * Only attackers of this reptile's own tamer become targets.
     */
    void defend(Player player, LivingEntity attacker) {
        if (player.getUniqueId().equals(tamer)) {
            hurt(attacker);
        }
    }

    /**
     * Accepts a target only if it is within 20 blocks (400 squared) in the same world. It must not
     * be this mob, one of its hitbox parts, the tamer, a creative or spectator player, a player on
     * peaceful, or another pet of the same tamer. For wild reptiles the last clause always passes.
     */
    private boolean valid(LivingEntity candidate) {
        return candidate != null && candidate != animal.mob && candidate.isValid()
                && !candidate.isDead() && !animal.owner.part(candidate)
                && candidate.getWorld() == animal.mob.getWorld()
                && !candidate.getUniqueId().equals(tamer)
                && (!(candidate instanceof Player player)
                || player.getGameMode() != GameMode.SPECTATOR && player.getGameMode() != GameMode.CREATIVE)
                && (!(candidate instanceof Player) || candidate.getWorld().getDifficulty() != Difficulty.PEACEFUL)
                && animal.mob.getLocation().distanceSquared(candidate.getLocation()) < 400
                && (tamer == null || !tamer.toString().equals(
                candidate.getPersistentDataContainer().get(TAMER, PersistentDataType.STRING)));
    }

    /**
     * Players are prey only for crocodiles. Plugin species are judged by their species before
     * their vanilla type, so such a mob whose type is in PREY is still refused unless its species
     * is listed.
     */
    private boolean hunts(LivingEntity candidate) {
        if (candidate instanceof Player) {
            return croc;
        }
        Species prey = animal.owner.species(candidate);
        if (prey != null) {
            return prey == Species.CATFISH || prey == Species.TRIOPS
                    || (croc && prey == Species.CAIMAN)
                    || (!croc && (prey == Species.FLYING_FISH || prey == Species.JERBOA
                    || prey == Species.RAIN_FROG || prey.canopyBird()));
        }
        return PREY.contains(candidate.getType()) || (croc && Set.of(EntityType.COW,
                EntityType.SHEEP, EntityType.PIG, EntityType.VILLAGER).contains(candidate.getType()));
    }

    /**
     * Returns true when the click is used up. Checks run in this order: exhibits and spectators,
     * spawn eggs passed through, order cycling, feeding, then healing.
     */
    boolean interact(Player player, EquipmentSlot slot, ItemStack item) {
        if (player.getGameMode() == GameMode.SPECTATOR || animal.exhibit()) {
            return false;
        }
        String itemId = animal.owner.items.id(item);
        if (itemId != null && itemId.startsWith("spawn_egg_")) {
            return false;
        }
        // The owner cycles the order with an empty main hand
        if (player.getUniqueId().equals(tamer) && slot == EquipmentSlot.HAND && item.isEmpty()) {
            // Cycles wander, follow, stay and back to wander. For example, 2 becomes 0.
            command = (command + 1) % 3;
            target = null;
            drift = null;
            animal.halt();
            // Saved so the order survives the entity being reloaded.
            animal.mob.getPersistentDataContainer().set(ORDER, PersistentDataType.INTEGER, command);
            player.sendActionBar(Component.text(animal.species.nameRu() + ": " + switch (command) {
                case 1 -> "следовать";
                case 2 -> "сидеть";
                default -> "гулять";
            }));
            player.swingHand(slot);
            return true;
        }
        if (animal.species.accepts(animal.owner.items, item) && animal.feed(player, item)) {
            target = null;
            // Writes the stack back after feed, which may have changed it.
            player.getInventory().setItem(slot, item);
            player.swingHand(slot);
            return true;
        }
        // Tamed reptiles are healed with fish or, for crocodiles, raw meat
        if (tamer != null && !item.isEmpty() && itemId == null
                && (org.bukkit.Tag.ITEMS_FISHES.isTagged(item.getType())
                || (croc && item.getType().isEdible() && Set.of(Material.BEEF,
                Material.CHICKEN, Material.PORKCHOP, Material.MUTTON).contains(item.getType())))
                && animal.mob.getHealth() < animal.species.health) {
            animal.mob.heal(5);
            AlexsMobsPaper.spend(player, slot);
            player.swingHand(slot);
            return true;
        }
        return false;
    }

    void tick(Location origin) {
        boolean water = animal.mob.isInWater() || WaterHabitat.water(origin.getBlock());
        // Each tick moves swimming 22% of the way toward 1 in water or 0 on land. From 0 in water
        // it reads 0.22, 0.39, 0.52, 0.63, so status reports swimming from the fourth tick.
        swimming += ((water ? 1F : 0F) - swimming) * 0.22F;
        rest += ((!water && (command == 2 || animal.ticks < baskUntil && target == null
                && !animal.mob.isLoveMode()) ? 1F : 0F) - rest) * 0.17F;
        // Exhibits and mobs without AI still update the blends but do nothing else.
        if (animal.exhibit() || !animal.mob.hasAI()) {
            return;
        }
        // Gravity is switched off in water so the velocity-driven swimming in go is not pulled
        // down. halt stops any land path.
        if (water && animal.mob.hasGravity()) {
            ownedGravity = true;
            animal.mob.setGravity(false);
            animal.halt();
        } else if (!water) {
            restoreGravity();
        }
        // A crocodile that grows up drops scutes once
        if (young && croc && animal.mob.isAdult() && !animal.mob.getPersistentDataContainer().has(MATURED)) {
            animal.mob.getPersistentDataContainer().set(MATURED, PersistentDataType.BYTE, (byte) 1);
            if (Boolean.TRUE.equals(origin.getWorld().getGameRuleValue(GameRules.MOB_DROPS))) {
                ItemStack scute = animal.owner.items.make("crocodile_scute");
                // Drops 1 or 2 scutes.
                scute.setAmount(ThreadLocalRandom.current().nextInt(1, 3));
                origin.getWorld().dropItemNaturally(origin, scute);
            }
        }
        young = !animal.mob.isAdult();
        // Checked every 20 ticks with a 1 in 55 chance, about once per 1100 ticks.
        if (animal.ticks % 20 == 0 && ThreadLocalRandom.current().nextInt(55) == 0) {
            AnimalBrain.play(origin, "alexsmobs:" + (croc && young ? "crocodile_baby"
                    : animal.species.id + "_idle"), 0.65F);
        }
        if (animal.mob.isLoveMode() && !young) {
            target = null;
            // Looks for an adult partner in love mode within 8 blocks.
            AnimalBrain mate = animal.owner.nearest(animal, 8, other -> other.mob.isAdult()
                    && other.mob.isLoveMode() && other.mob.hasAI());
            if (mate != null) {
                // The pair closes to 3 blocks for crocodiles or 2.2 for caimans before counting
                // pairTicks.
                double near = croc ? 3 : 2.2;
                if (origin.distanceSquared(mate.mob.getLocation()) > near * near) {
                    pairTicks = 0;
                    go(origin, mate.mob.getLocation(), water, 1);
                } else {
                    stop(water);
                    // Only one of the pair lays the nest
                    if (++pairTicks >= 60 && animal.mob.getUniqueId().compareTo(
                            mate.mob.getUniqueId()) < 0 && animal.ticks % 10 == 0) {
                        Block nest = nestBy(origin);
                        if (nest == null) {
                            nest = nestBy(mate.mob.getLocation());
                        }
                        // On success, both partners leave love mode. Age 6000 gives them Bukkit's
                        // breeding cooldown.
                        if (nest != null && animal.owner.nests.lay(nest, animal.species, croc ? 1 : 3)) {
                            for (Animals partner : new Animals[] {animal.mob, mate.mob}) {
                                partner.setLoveModeTicks(0);
                                partner.setBreedCause(null);
                                partner.setAge(6000);
                            }
                        }
                    }
                }
                // While a mate exists, the pair does nothing but breed.
                return;
            }
        }
        pairTicks = 0;
        if (command == 2) {
            target = null;
            stop(water);
            return;
        }
        // Babies never keep a target. An invalid target is dropped every tick.
        if (!valid(target) || young) {
            target = null;
        }
        // Only wild adults search for prey, at most every 15 ticks. They take the nearest visible
        // huntable mob within lookDistance horizontally and 5 blocks vertically. Tamed reptiles
        // fight only what hurt or defend set.
        if (!young && tamer == null && animal.ticks >= scan && !animal.mob.isLoveMode()) {
            scan = animal.ticks + 15;
            if (target == null) {
                target = origin.getWorld().getNearbyLivingEntities(origin,
                        animal.species.lookDistance, 5, animal.species.lookDistance,
                        entity -> valid(entity) && hunts(entity)
                                && animal.mob.hasLineOfSight(entity))
                        .stream().min(Comparator.comparingDouble(entity ->
                        entity.getLocation().distanceSquared(origin))).orElse(null);
            }
        }
        if (target != null) {
            fight(origin, water);
            return;
        }
        Player owner = tamer == null ? null : org.bukkit.Bukkit.getPlayer(tamer);
        if (command == 1 && owner != null && validOwner(owner)) {
            double distance = origin.distanceSquared(owner.getLocation());
            // Follows when more than 3 blocks and under 40 blocks from the owner; otherwise it
            // waits.
            if (distance > 9 && distance < 1600) {
                go(origin, owner.getLocation(), water, 0.96);
            } else {
                stop(water);
            }
            return;
        }
        // While basking on land, wandering is frozen.
        if (animal.ticks < baskUntil && !water) {
            return;
        }
        if (animal.ticks >= decision) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // A new decision comes every 55 to 109 ticks. On land, 1 in 4 decisions start a bask
            // of 90 to 219 ticks.
            decision = animal.ticks + random.nextInt(55, 110);
            if (!water && random.nextInt(4) == 0) {
                baskUntil = animal.ticks + random.nextInt(90, 220);
                animal.halt();
                return;
            }
            drift = goal(origin, water, random);
            if (!water && drift == null) {
                // On land, goal only looks for water. If none is found, the brain is asked for
                // land movement instead.
                animal.seekLand(origin, null, 3, 7, 1);
            }
        }
        // Keeps moving until within about 0.45 blocks (0.2 squared) of the goal. In water, having
        // no goal means hovering in place.
        if (drift != null && origin.distanceSquared(drift) > 0.2) {
            go(origin, drift, water, 0.77);
        } else if (water) {
            stop(true);
        }
    }

    private boolean validOwner(Player owner) {
        return owner.isOnline() && !owner.isDead() && owner.getWorld() == animal.mob.getWorld()
                && owner.getGameMode() != GameMode.SPECTATOR;
    }

    // Searches outward ring by ring for a free, visible nest block
    private Block nestBy(Location origin) {
        // Checks square rings of radius 0 to 3 around the spot, visiting only each ring's border.
        // Ring 1, for example, covers 8 cells. Each cell is tried at its own level and one above.
        // Unloaded chunks and heights at the world limits are skipped.
        int cx = origin.getBlockX();
        int cy = origin.getBlockY();
        int cz = origin.getBlockZ();
        World world = origin.getWorld();
        for (int ring = 0; ring <= 3; ring++) {
            for (int x = -ring; x <= ring; x++) {
                for (int z = -ring; z <= ring; z++) {
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring
                            && world.isChunkLoaded((cx + x) >> 4, (cz + z) >> 4)) {
                        for (int dy = 0; dy <= 1; dy++) {
                            if (cy + dy > world.getMinHeight() && cy + dy < world.getMaxHeight()) {
                                Block block = world.getBlockAt(cx + x, cy + dy, cz + z);
                                if (animal.owner.nests.free(block) && animal.mob.hasLineOfSight(
                                        block.getLocation().add(0.5, 0.35, 0.5))) {
                                    return block;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private void fight(Location origin, boolean water) {
        LivingEntity victim = target;
        // Bite reach is 2.65 blocks for crocodiles and 1.45 for caimans. Out of reach or out of
        // sight, the reptile chases at speed 1.16.
        double required = croc ? 2.65 : 1.45;
        if (origin.distanceSquared(victim.getLocation()) > required * required
                || !animal.mob.hasLineOfSight(victim)) {
            go(origin, victim.getLocation(), water, 1.16);
            return;
        }
        stop(water);
        animal.mob.lookAt(victim, 45, 20);
        // Starts a new bite every 30 ticks for crocodiles and 24 for caimans.
        if (animal.ticks >= nextBite) {
            biteAt = animal.ticks;
            nextBite = animal.ticks + (croc ? 30 : 24);
        }
        // Damage lands a few ticks into the bite animation
        if (animal.ticks - biteAt == 6) {
            AttributeInstance attack = animal.mob.getAttribute(Attribute.ATTACK_DAMAGE);
            victim.damage(attack == null ? croc ? 10 : 3 : attack.getValue(), animal.mob);
            AnimalBrain.play(origin, croc ? "alexsmobs:crocodile_bite"
                    : "alexsmobs:caiman_splash", 0.75F);
        }
    }

    private Location goal(Location origin, boolean water, ThreadLocalRandom random) {
        // In water, 1 in 4 goals aim for land. Up to 14 random points are tried, up to 6 blocks
        // away horizontally and -0.7 to 0.9 vertically. Points closer than 1.5 blocks are
        // rejected.
        boolean toLand = water && random.nextInt(4) == 0;
        for (int tries = 0; tries < 14; tries++) {
            Location next = origin.clone().add(random.nextInt(-6, 7),
                    random.nextDouble(-0.7, 0.9), random.nextInt(-6, 7));
            if (!EndFlight.loaded(next, 0.6) || next.distanceSquared(origin) < 2.25) {
                continue;
            }
            Block block = next.getBlock();
            if (toLand) {
                if (EndFlight.land(next)) {
                    // Land goals snap to the block centre, 0.03 above its base.
                    return next.getBlock().getLocation().add(0.5, 0.03, 0.5);
                }
            } else if (WaterHabitat.water(block) && EndFlight.fit(animal.mob, next)
                    && animal.mob.hasLineOfSight(next)) {
                return next;
            }
        }
        return null;
    }

    private void go(Location origin, Location destination, boolean water, double speed) {
        // On land, pathing is retried every 5 ticks. If it fails and the goal is water within 4
        // blocks, a 0.115 horizontal nudge keeps the current vertical velocity and slides the
        // reptile in.
        if (!water) {
            if (animal.ticks % 5 == 0 && !animal.move(destination, speed)
                    && WaterHabitat.water(destination.getBlock())
                    && destination.distanceSquared(origin) < 16) {
                Vector toward = destination.toVector().subtract(origin.toVector()).setY(0);
                if (toward.lengthSquared() > 1.0E-5) {
                    animal.mob.setVelocity(toward.normalize().multiply(0.115)
                            .setY(animal.mob.getVelocity().getY()));
                }
            }
            swimPitch *= 0.80F;
            return;
        }
        Vector direction = destination.toVector().subtract(origin.toVector());
        if (direction.lengthSquared() < 1.0E-5) {
            stop(true);
            return;
        }
        // Head for the surface when running out of air
        if (WaterHabitat.water(origin.getBlock().getRelative(0, 1, 0))
                && animal.mob.getRemainingAir() < 90) {
            // Forces upward travel while water is above and air is under 90.
            direction.setY(Math.max(direction.getY(), 1));
        }
        // Base swim speed is 0.205 for crocodiles or 0.17 for caimans, times speed. The new
        // velocity keeps 52% of the old one. A crocodile starting from rest at speed 1 moves 0.098
        // on its first tick.
        Vector push = direction.normalize().multiply((croc ? 0.205 : 0.17) * speed);
        push.setY(Math.clamp(push.getY(), -0.105, 0.16));
        Vector velocity = animal.mob.getVelocity().multiply(0.52).add(push.multiply(0.48));
        // If the full move would collide, only the rise above 0.018 is kept; otherwise the mob
        // stops.
        if (EndFlight.fit(animal.mob, origin.clone().add(velocity))) {
            animal.mob.setVelocity(velocity);
        } else if (velocity.getY() > 0.018
                && EndFlight.fit(animal.mob, origin.clone().add(0, velocity.getY(), 0))) {
            animal.mob.setVelocity(new Vector(0, velocity.getY(), 0));
        } else {
            animal.mob.setVelocity(new Vector(0, 0, 0));
        }
        if (velocity.getX() * velocity.getX() + velocity.getZ() * velocity.getZ() > 0.0004) {
            // Turns at most 16 degrees per tick. IEEEremainder wraps the difference, so turning
            // from 170 toward -170 gives 20, which is clamped to 16, ending at 186.
            float yaw = (float) Math.toDegrees(Math.atan2(-velocity.getX(), velocity.getZ()));
            float turned = animal.mob.getBodyYaw() + (float) Math.clamp(Math.IEEEremainder(
                    yaw - animal.mob.getBodyYaw(), 360), -16, 16);
            animal.mob.setRotation(turned, 0);
            animal.mob.setBodyYaw(turned);
        }
        // Pitch eases toward -3.1 times vertical speed, so rising tilts the nose up.
        swimPitch += ((float) (-velocity.getY() * 3.1) - swimPitch) * 0.26F;
    }

    private void stop(boolean water) {
        animal.halt();
        if (water) {
            Location origin = animal.mob.getLocation();
            // Treading water rises at 0.09 when air is below 95 and water is overhead.
            double rise = animal.mob.getRemainingAir() < 95
                    && WaterHabitat.water(origin.getBlock().getRelative(0, 1, 0)) ? 0.09 : 0;
            animal.mob.setVelocity(new Vector(0, rise, 0));
        }
        swimPitch *= 0.80F;
    }

    private void restoreGravity() {
        if (ownedGravity) {
            animal.mob.setGravity(true);
            ownedGravity = false;
        }
    }

    /**
     * Passing false removes every part. While ticking, each part is placed at its bone point, with
     * babies at half scale.
     */
    void parts(boolean ticking) {
        if (!ticking) {
            clearParts();
            return;
        }
        Part[] model = croc ? CROC : CAIMAN;
        double adult = animal.mob.isAdult() ? 1 : 0.5;
        for (int i = 0; i < model.length; i++) {
            Part part = model[i];
            double scale = part.scale * adult;
            // The hitbox is 0.6 by 0.7 at scale 1. Lowering it by 0.48 of its height roughly
            // centres it on the bone. On land it is kept at least 0.01 above the mob's feet.
            double width = 0.3 * scale;
            double height = 0.7 * scale;
            Location location = animal.rig.point(part.bone, 0, part.y, part.z)
                    .subtract(0, height * 0.48, 0);
            Location origin = animal.mob.getLocation();
            if (!animal.mob.isInWater()) {
                location.setY(Math.max(location.getY(), origin.getY() + 0.01));
            }
            BoundingBox box = new BoundingBox(location.getX() - width, location.getY(),
                    location.getZ() - width, location.getX() + width,
                    location.getY() + height, location.getZ() + width);
            // A part is removed while its spot is unloaded or would collide. It is recreated once
            // the spot is clear again.
            if (!EndFlight.loaded(location, width) || animal.mob.wouldCollideUsing(box)) {
                remove(i);
                continue;
            }
            // Dead parts and parts left in another world are replaced.
            if (parts[i] != null && (!parts[i].isValid()
                    || parts[i].getWorld() != location.getWorld())) {
                remove(i);
            }
            if (parts[i] == null) {
                parts[i] = animal.owner.partAt(animal, location, scale, i);
            } else {
                // Resizes only when scale changes by more than 0.01, and teleports only after a
                // move of more than about 0.022 blocks.
                if (Math.abs(parts[i].getAttribute(Attribute.SCALE).getBaseValue() - scale) > 0.01) {
                    parts[i].getAttribute(Attribute.SCALE).setBaseValue(scale);
                }
                if (parts[i].getLocation().distanceSquared(location) > 0.0005) {
                    parts[i].teleport(location);
                }
            }
        }
    }

    private void remove(int index) {
        if (parts[index] != null) {
            animal.owner.removePart(parts[index]);
            parts[index] = null;
        }
    }

    private void clearParts() {
        for (int i = 0; i < parts.length; i++) {
            remove(i);
        }
    }

    /**
     * Removes the parts and hands gravity back, if this class had taken it.
     */
    void close() {
        clearParts();
        restoreGravity();
    }

    /**
     * A bone name, vertical and lengthwise offsets from that bone, and the part's scale at adult
     * size.
     */
    private record Part(String bone, float y, float z, double scale) {
    }

    private static final Part[] CROC = {new Part("neck", 0, -4, 1.34),
        new Part("head", -1, -9, 1.16), new Part("tail1", 0, 5, 1.36),
        new Part("tail1", 0, 17, 1.18), new Part("tail2", 1, 7, 0.83),
        new Part("tail2", 1, 17, 0.65)};
    private static final Part[] CAIMAN = {new Part("head", -1, -7, 0.9),
        new Part("tail1", 0, 6, 0.82)};
}
