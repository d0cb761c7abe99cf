/*
 * Runs per-tick behaviour for two flying species: the endergrade, a grazer that can be saddled and
 * ridden, and the spectre, a drifter that pulls a player who holds its leash. interact() handles
 * clicks on an endergrade: chorus fruit cures flu or feeds it, a saddle sets a persistent-data
 * byte, and an empty-hand click spawns a tagged Interaction entity for the player to sit on.
 * tick() then picks ride(), grazer() or ghost(), which share the goal, replan, pitch and bite
 * fields. close() removes any spawned seat.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.HeightMap;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class VoidFauna {
    /**
     * Custom item ids, compared with animal.owner.items.id(...): the stick steers a ridden
     * endergrade, and spectres follow a player holding the heart.
     */
    static final String STICK = "chorus_on_a_stick";
    static final String HEART = "soul_heart";
    private static final NamespacedKey SADDLE = Items.key("endergrade_saddle");
    /**
     * Scoreboard tag that marks spawned seat entities so isSeat can recognise them.
     */
    private static final String SEAT = "alexsmobs.endergrade_seat";
    private final AnimalBrain animal;
    private Location goal;
    private Interaction seat;
    private Block flower;
    /**
     * replan is the tick at which the wander goal is refreshed, courtship and atFlower count ticks
     * spent beside a mate or over a flower, and bite counts down from 12 after a meal; lastSaddle
     * starts at -100 so the 5-tick mount delay never blocks the first ride.
     */
    private int replan, courtship, bite, atFlower, lastSaddle = -100;
    /**
     * pitch is a tilt value that decays by 0.82 each tick and is set again on movement; heading is
     * the spectre's preferred wander yaw.
     */
    private float pitch, heading;

    VoidFauna(AnimalBrain animal) {
        this.animal = animal;
        heading = animal.mob.getBodyYaw();
    }
    static boolean isSeat(Entity entity) {
        return entity instanceof Interaction && entity.getScoreboardTags().contains(SEAT);
    }
    boolean saddled() {
        return animal.mob.getPersistentDataContainer().has(SADDLE, PersistentDataType.BYTE);
    }
    /**
     * bite starts at 12, so this stays at 1 until bite drops to 4, then gives 0.75, 0.5, 0.25 and
     * 0.
     */
    float bite() {
        return Math.min(1F, bite / 4F);
    }
    float pitch() {
        return pitch;
    }
    String skin() {
        return animal.species == Species.SPECTRE
                ? animal.mob.isLeashed() ? "spectre_harness" : "spectre"
                : saddled() ? "endergrade_saddled" : "endergrade";
    }
    /**
     * A spectre's text depends only on its leash; an endergrade's text depends on its saddle, with
     * a rider suffix appended only when someone sits on the seat.
     */
    String status() {
        return animal.species == Species.SPECTRE
                ? animal.mob.isLeashed() ? "На поводке" : "Свободный полёт"
                : (saddled() ? "Оседлан" : "Без седла") + (rider() == null ? "" : "; всадник");
    }
    void drops(List<ItemStack> out) {
        if (animal.species == Species.ENDERGRADE && saddled()) out.add(ItemStack.of(Material.SADDLE));
    }
    /**
     * Matches only plain items of the material; a custom item built on the same material has an id
     * and is rejected.
     */
    private boolean vanilla(ItemStack item, Material type) {
        return item.getType() == type && animal.owner.items.id(item) == null;
    }
    private boolean holds(Player player, String id) {
        return id.equals(animal.owner.items.id(player.getInventory().getItemInMainHand()))
                || id.equals(animal.owner.items.id(player.getInventory().getItemInOffHand()));
    }
    /**
     * getNearbyPlayers searches a box, so the distance check narrows it to a sphere; returns the
     * nearest qualifying player the mob can see, or null.
     */
    private Player holder(Location location, double radius, Predicate<Player> filter) {
        return location.getWorld().getNearbyPlayers(location, radius).stream()
                .filter(player -> player.getGameMode() != GameMode.SPECTATOR && !player.isDead()
                        && player.getLocation().distanceSquared(location) <= radius * radius)
                .filter(filter).filter(animal.mob::hasLineOfSight)
                .min(Comparator.comparingDouble(player -> player.getLocation().distanceSquared(location))).orElse(null);
    }
    private Player rider() {
        return seat != null && seat.isValid() && !seat.getPassengers().isEmpty()
                && seat.getPassengers().getFirst() instanceof Player player ? player : null;
    }
    /**
     * Ejects any rider before removing the seat entity; a null field means there is no seat.
     */
    private void clearSeat() {
        if (seat == null) return;
        seat.eject();
        seat.remove();
        seat = null;
    }
    void close() {
        clearSeat();
    }
    /**
     * Places the seat 0.18 blocks behind the mob along its horizontal facing and 0.92 above; with
     * yaw 0 (facing +Z) the seat lands at z - 0.18.
     */
    private static Location seatAt(Location mob) {
        return mob.clone().add(mob.getDirection().setY(0).multiply(-0.18)).add(0, 0.92, 0);
    }
    /**
     * Checks the area around the seat is loaded, using half the player's wider horizontal side
     * plus 0.08 (0.38 for a 0.6-wide box), and that the player's box shifted to the seat hits
     * nothing.
     */
    private static boolean clearPlayer(Player player, Location seat) {
        BoundingBox box = player.getBoundingBox();
        return player.getWorld() == seat.getWorld()
                && EndFlight.loaded(seat, Math.max(box.getWidthX(), box.getWidthZ()) / 2 + 0.08)
                && !player.wouldCollideUsing(box.shift(seat.toVector().subtract(player.getLocation().toVector())));
    }
    void interact(Player player, EquipmentSlot hand, ItemStack item) {
        if (animal.species != Species.ENDERGRADE || animal.exhibit()
                || player.getGameMode() == GameMode.SPECTATOR || player.isInsideVehicle()) return;
        // Flu takes priority: one fruit cures it and heals 8 without calling feed; otherwise the
        // stack is written back to the hand only when feed succeeds.
        if (vanilla(item, Material.CHORUS_FRUIT)) {
            if (animal.owner.flu.has(animal.mob)) {
                animal.owner.flu.clear(animal.mob);
                meal(8);
                AlexsMobsPaper.spend(player, hand);
                player.swingHand(hand);
            } else if (animal.feed(player, item)) {
                player.getInventory().setItem(hand, item);
                player.swingHand(hand);
            }
        } else if (vanilla(item, Material.SADDLE) && !saddled() && animal.mob.isAdult()) {
            animal.mob.getPersistentDataContainer().set(SADDLE, PersistentDataType.BYTE, (byte) 1);
            AlexsMobsPaper.spend(player, hand);
            lastSaddle = animal.ticks;
            player.swingHand(hand);
            animal.mob.getWorld().playSound(animal.mob.getLocation(), Sound.ENTITY_PIG_SADDLE, 1, 1);
        } else if (hand == EquipmentSlot.HAND && !player.isSneaking() && saddled()
                && animal.mob.isAdult() && rider() == null && animal.ticks - lastSaddle >= 5) {
            Location where = animal.mob.getLocation();
            where.setYaw(animal.mob.getBodyYaw());
            Location seatAt = seatAt(where);
            // Mounting is refused when the player would not fit at the seat position.
            if (!clearPlayer(player, seatAt)) return;
            clearSeat();
            // The seat is tiny, ignores clicks, has no gravity and is non-persistent, so it is not
            // saved with the chunk.
            seat = seatAt.getWorld().spawn(seatAt, Interaction.class, entity -> {
                entity.setInteractionWidth(0.31F);
                entity.setInteractionHeight(0.025F);
                entity.setResponsive(false);
                entity.setPersistent(false);
                entity.setGravity(false);
                entity.addScoreboardTag(SEAT);
            });
            // A seat that fails to spawn or take the passenger is removed at once; on success the
            // mob stops pathing and drops its wander goal.
            if (!seat.isValid() || !seat.addPassenger(player)) clearSeat();
            else {
                animal.halt();
                goal = null;
            }
        }
    }
    /**
     * The tick bookkeeping comes first so bite and pitch keep decaying whichever branch runs; fall
     * distance is reset every tick because these mobs fly.
     */
    void tick(Location location) {
        if (animal.exhibit()) return;
        if (bite > 0) bite--;
        pitch *= 0.82F;
        animal.mob.setFallDistance(0);
        if (animal.species == Species.SPECTRE) {
            if (animal.mob.hasAI()) ghost(location);
            return;
        }
        Player player = rider();
        if (player != null) ride(location, player);
        else {
            // A seat with no rider is discarded, so dismounting removes the seat.
            if (seat != null) clearSeat();
            if (animal.mob.hasAI()) grazer(location);
        }
    }
    private void ride(Location location, Player player) {
        if (!player.isValid() || player.getWorld() != location.getWorld() || player.isDead()) {
            clearSeat();
            return;
        }
        // Pathing is halted and velocity zeroed so that only the teleports below move a ridden
        // mob.
        animal.halt();
        animal.mob.setVelocity(new Vector());
        if (holds(player, STICK)) {
            Input input = player.getCurrentInput();
            // forward and side are each -1, 0 or 1 from the rider's movement keys.
            int forward = (input.isForward() ? 1 : 0) - (input.isBackward() ? 1 : 0);
            int side = (input.isLeft() ? 1 : 0) - (input.isRight() ? 1 : 0);
            if (forward != 0 || side != 0) {
                Location look = player.getLocation();
                // Turn toward the rider's view by at most 16 degrees per tick.
                float yaw = animal.mob.getBodyYaw() + (float) Math.clamp(Math.IEEEremainder(look.getYaw()
                        - animal.mob.getBodyYaw(), 360), -16, 16);
                double radians = Math.toRadians(yaw);
                // Forward follows the yaw using Minecraft's (-sin, cos) direction, strafing is
                // scaled by 0.62, and climbing follows the rider's look pitch, so looking up
                // raises the mob when moving forward.
                Vector delta = new Vector(-Math.sin(radians) * forward + Math.cos(radians) * side * 0.62,
                        -Math.sin(Math.toRadians(look.getPitch())) * 0.82 * forward,
                        Math.cos(radians) * forward + Math.sin(radians) * side * 0.62);
                if (delta.lengthSquared() > 1) delta.normalize();
                // Per-tick step is 0.125 blocks forward but only 0.071 when reversing.
                Location next = location.clone().add(delta.multiply(forward < 0 ? 0.071 : 0.125));
                next.setYaw(yaw);
                next.setPitch(0);
                // The move is applied only if the mob fits, the rider fits at the new seat, and
                // the teleport succeeds; otherwise the mob stays put this tick.
                if (EndFlight.fit(animal.mob, next) && clearPlayer(player, seatAt(next))
                        && animal.mob.teleport(next)) {
                    animal.mob.setBodyYaw(yaw);
                    // Uses the already scaled vertical step, so a full-speed climb of about 0.1
                    // blocks gives a pitch of about -0.21.
                    pitch = (float) (delta.getY() * -2.1);
                    if (animal.ticks % 9 == 0) next.getWorld().spawnParticle(Particle.END_ROD,
                            next.clone().add(0, 0.34, 0), 1, 0.13, 0.08, 0.13, 0.006);
                }
            }
        }
        // The seat is re-placed every tick, even without steering, so it follows the mob.
        Location body = animal.mob.getLocation();
        body.setYaw(animal.mob.getBodyYaw());
        animal.owner.seats.move(seat, seatAt(body));
    }
    private void meal(double health) {
        bite = 12;
        // Healing runs only for positive amounts, so meal(0) just starts the chewing countdown and
        // plays the sound.
        if (health > 0) animal.mob.heal(health, EntityRegainHealthEvent.RegainReason.EATING);
        animal.mob.getWorld().playSound(animal.mob.getLocation(), Sound.ENTITY_CAT_EAT, 0.62F, 0.94F);
    }
    private boolean step(Location here, Location target, double speed, double bob) {
        boolean moved = EndFlight.move(animal, here, target, speed, bob);
        // Pitch reflects the actual vertical change: rising 0.1 blocks gives -0.19, and the value
        // is capped at ±0.56.
        if (moved) pitch = (float) Math.clamp(-1.9 * (animal.mob.getY() - here.getY()), -0.56, 0.56);
        return moved;
    }
    /**
     * Priorities run in order: a partner in love, a player holding plain chorus fruit, dropped
     * fruit or flowers, a chorus flower, and finally random drifting; each earlier branch returns
     * once it acts.
     */
    private void grazer(Location location) {
        if (animal.mob.isLoveMode() && animal.mob.isAdult()) {
            // Looks in a 9 by 6 by 9 box for an adult of the same species that is in love mode,
            // not on display and not being ridden.
            AnimalBrain mate = location.getWorld().getNearbyLivingEntities(location, 9, 6, 9).stream()
                    .map(animal.owner::brain).filter(brain -> brain != null && brain != animal
                            && brain.species == animal.species && !brain.exhibit() && brain.mob.isAdult()
                            && brain.mob.isLoveMode() && brain.voyager.rider() == null)
                    .min(Comparator.comparingDouble(brain -> brain.mob.getLocation().distanceSquared(location)))
                    .orElse(null);
            if (mate != null) {
                Location where = mate.mob.getLocation();
                // Moves closer until within about 1.48 blocks (squared 2.2), resetting the
                // courtship count while travelling.
                if (where.distanceSquared(location) > 2.2) {
                    courtship = 0;
                    step(location, where, 0.145, 0.12);
                } else if (++courtship >= 46 && animal.mob.getUniqueId().compareTo(mate.mob.getUniqueId()) < 0) {
                    // Only the partner with the lower UUID breeds, so each pair breeds once.
                    animal.breed(mate);
                    // courtship restarts at 4, so if both stay in love mode the next attempt comes
                    // 42 ticks later.
                    courtship = 4;
                }
                return;
            }
        }
        courtship = 0;
        Player treat = holder(location, 12, player -> vanilla(player.getInventory().getItemInMainHand(), Material.CHORUS_FRUIT)
                || vanilla(player.getInventory().getItemInOffHand(), Material.CHORUS_FRUIT));
        if (treat != null) {
            Location where = treat.getLocation();
            // Approaches until within about 2.07 blocks (squared 4.3), then hovers, still
            // returning so nothing lower runs.
            if (where.distanceSquared(location) > 4.3) step(location, where, 0.165, 0.14);
            return;
        }
        // Dropped food is checked only every fifth tick and only when not already chewing.
        if (animal.ticks % 5 == 0 && bite == 0) {
            Item drop = location.getWorld().getNearbyEntities(location, 1.15, 1.05, 1.15,
                            entity -> entity instanceof Item item && item.getPickupDelay() <= 0
                                    && (vanilla(item.getItemStack(), Material.CHORUS_FRUIT)
                                    || vanilla(item.getItemStack(), Material.CHORUS_FLOWER))).stream()
                    .map(Item.class::cast).findFirst().orElse(null);
            if (drop != null) {
                ItemStack item = drop.getItemStack();
                int amount = item.getAmount();
                // The pickup event reports the amount left on the ground; if no listener cancels
                // it and the item still exists, exactly one item is eaten.
                if (new EntityPickupItemEvent(animal.mob, drop, amount - 1).callEvent() && drop.isValid()) {
                    if (amount == 1) drop.remove();
                    else drop.setItemStack(item.asQuantity(amount - 1));
                    meal(5);
                    return;
                }
            }
        }
        // Eating flowers is gated on the mobGriefing rule.
        boolean grief = Boolean.TRUE.equals(location.getWorld().getGameRuleValue(GameRules.MOB_GRIEFING));
        // A rescan happens only on every 31st tick, and only when the cached flower is missing,
        // unloaded or no longer a chorus flower.
        if (grief && (flower == null || !EndFlight.loaded(flower.getLocation(), 0) || flower.getType() != Material.CHORUS_FLOWER)
                && animal.ticks % 31 == 0) flower = findFlower(location);
        if (grief && flower != null && EndFlight.loaded(flower.getLocation(), 0)
                && flower.getType() == Material.CHORUS_FLOWER && flower.getLocation().distanceSquared(location) < 100) {
            Location target = flower.getLocation().add(0.5, 1, 0.5);
            if (target.distanceSquared(location) > 0.85) {
                atFlower = 0;
                step(location, target, 0.135, 0.15);
            } else if (++atFlower >= 20) {
                if (new EntityChangeBlockEvent(animal.mob, flower, Material.AIR.createBlockData()).callEvent()) {
                    flower.breakNaturally();
                    meal(0);
                }
                flower = null;
                atFlower = 0;
            }
            return;
        }
        flower = null;
        atFlower = 0;
        // The wander goal is refreshed when absent, expired or almost reached.
        if (goal == null || animal.ticks >= replan || goal.distanceSquared(location) < 0.22) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            goal = EndFlight.drift(animal, location, 6, -1.25, 2.9);
            // nextInt excludes the upper bound, so the next replan comes 38 to 91 ticks later.
            replan = animal.ticks + random.nextInt(38, 92);
            Location end = EndFlight.floor(goal.clone().add(0, 1.8, 0));
            // One time in three the goal becomes the floor below it, if that floor is within 4
            // blocks of the current height.
            if (end != null && Math.abs(end.getY() - location.getY()) < 4 && random.nextInt(3) == 0) goal = end;
        }
        // A failed step clears the goal so a new one is chosen next tick.
        if (!step(location, goal, 0.094, 0.08)) goal = null;
    }
    /**
     * Scans an 11 by 7 by 11 box around the mob, skipping unloaded chunks and the top layer so the
     * block above stays in range; best starts at 46, so only flowers with squared offset below 46
     * count, and ties keep the first found.
     */
    private Block findFlower(Location location) {
        Block result = null;
        double best = 46;
        for (int x = -5; x <= 5; x++)
            for (int z = -5; z <= 5; z++) {
                World world = location.getWorld();
                int bx = location.getBlockX() + x, bz = location.getBlockZ() + z;
                if (!world.isChunkLoaded(bx >> 4, bz >> 4)) continue;
                for (int y = -3; y <= 3; y++) {
                    int by = location.getBlockY() + y;
                    if (by < world.getMinHeight() || by >= world.getMaxHeight() - 1) continue;
                    Block block = world.getBlockAt(bx, by, bz);
                    double distance = x * x + y * y + z * z;
                    if (distance < best && block.getType() == Material.CHORUS_FLOWER
                            && EndFlight.air(block.getRelative(0, 1, 0))) {
                        result = block;
                        best = distance;
                    }
                }
            }
        return result;
    }
    private void ghost(Location location) {
        Entity holder = animal.mob.isLeashed() ? animal.mob.getLeashHolder() : null;
        // Only a living, online leash holder in the same world gets pulled; sneaking releases the
        // leash and drops a lead only if the release succeeds.
        if (holder instanceof Player player && player.isOnline() && !player.isDead()
                && player.getWorld() == location.getWorld()) {
            if (player.isSneaking()) {
                if (animal.mob.setLeashHolder(null)) location.getWorld().dropItem(location, ItemStack.of(Material.LEAD));
                goal = null;
                return;
            }
            if (player.getGameMode() == GameMode.SPECTATOR || player.isInsideVehicle()) return;
            // Pull points from the player toward a spot 0.82 blocks below the spectre.
            Vector pull = location.clone().subtract(0, 0.82, 0).toVector().subtract(player.getLocation().toVector());
            Vector velocity = player.getVelocity();
            double distance = player.getLocation().distanceSquared(location);
            // The pull applies beyond about 3.6 blocks (squared 13) or while the player falls
            // faster than 0.045 per tick; at 10 blocks the scaled 0.84 is capped to 0.33.
            if (distance > 13 || velocity.getY() < -0.045) {
                pull = pull.multiply(0.084);
                pull.setY(Math.clamp(pull.getY(), -0.13, 0.31));
                if (pull.lengthSquared() > 0.33 * 0.33) pull.normalize().multiply(0.33);
                if (clearPlayer(player, player.getLocation().add(pull))) {
                    player.setVelocity(pull);
                    player.setFallDistance(0);
                }
            } else player.setFallDistance(0);
            // Beyond about 6.56 blocks (squared 43) the spectre stops wandering and holds still
            // while pulling.
            if (distance > 43) return;
        } else if (holder != null) return;
        else {
            Player player = holder(location, 48, candidate -> holds(candidate, HEART));
            if (player != null) {
                Location target = player.getLocation().add(0, 0.9, 0);
                // Follows a heart holder within 48 blocks, stopping at about 2.5 blocks (squared
                // 6.3).
                if (target.distanceSquared(location) > 6.3) step(location, target, 0.225, 0.17);
                goal = null;
                return;
            }
        }
        if (goal == null || animal.ticks >= replan || goal.distanceSquared(location) < 0.5) {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            goal = null;
            // Up to seven candidates: the first keeps the current heading, the others turn by up
            // to 155 degrees either way.
            for (int i = 0; i < 7; i++) {
                float yaw = heading + (i == 0 ? 0 : random.nextFloat(-155, 155));
                Location next = location.clone();
                next.setYaw(yaw);
                next.setPitch(0);
                next.add(next.getDirection().multiply(random.nextDouble(4, 11)));
                if (!EndFlight.loaded(next, 1.65)) continue;
                int top = surface(next);
                // When the surface lies within 4 blocks of the world floor, as over the void, the
                // target height is y 70; otherwise it is 6 above the surface.
                double height = top < next.getWorld().getMinHeight() + 4 ? 70 : top + 6;
                // Height change per goal is limited to ±4 blocks, or to -0.8..+1.6 while a player
                // holds the leash.
                next.setY(location.getY() + Math.clamp(height - location.getY(), -4, 4));
                if (holder instanceof Player) next.setY(location.getY() + Math.clamp(height - location.getY(), -0.8, 1.6));
                if (EndFlight.fit(animal.mob, next)) {
                    goal = next;
                    heading = yaw;
                    break;
                }
            }
            // The replan tick advances even when no candidate fit, so the next search waits 95
            // ticks.
            replan = animal.ticks + 95;
        }
        // A blocked step clears the goal and turns the heading 110 degrees so the next search
        // faces elsewhere.
        if (goal != null && !step(location, goal, holder == null ? 0.19 : 0.24, 0.115)) {
            goal = null;
            heading += 110;
        }
    }
    /**
     * Returns the highest motion-blocking block, ignoring leaves, in the location's column.
     */
    static int surface(Location location) {
        return location.getWorld().getHighestBlockYAt(location.getBlockX(), location.getBlockZ(),
                HeightMap.MOTION_BLOCKING_NO_LEAVES);
    }
}
