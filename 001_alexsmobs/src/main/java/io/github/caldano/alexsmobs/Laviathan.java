/*
 * Runs a large rideable lava creature on top of an AnimalBrain. Gear and obsidian state are
 * presence flags in the mob's persistent data. Four Interaction entities act as seats, and a set
 * of helper entities follow rig bones as its hitbox. interact() equips gear, heals the mob, or
 * seats a player. tick() drops dead seats, finds the liquid surface, and when swimming or ridden
 * moves the mob by teleport through step() and fits(), then drags the seats along. parts() keeps
 * the hitbox in place, and close() removes seats and parts and gives back gravity only if this
 * class took it.
 */
package io.github.caldano.alexsmobs;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class Laviathan {
    /**
     * Only the presence of these BYTE flags is checked, never their value.
     */
    private static final NamespacedKey OBSIDIAN = Items.key("laviathan_obsidian");
    private static final NamespacedKey SEAT_OWNER = Items.key("laviathan_seat_owner");
    private static final NamespacedKey SEAT_INDEX = Items.key("laviathan_seat_index");
    static final String SEAT_TAG = "alexsmobs.laviathan_seat";
    static final double HEIGHT = 2.4;
    private static final double WIDTH = 3.3, EYE = 2.04, DECK = 2.06;
    private static final float SEAT_HEIGHT = 0.6F;
    /**
     * Per-seat offsets indexed 0 to 3, turned by the body yaw in seatAt(). With body yaw 0, seat 0
     * sits about 0.43 along x, 0.61 along z and 2.06 up.
     */
    private static final int[] ANGLE = {145, -145, 35, -35};
    private static final double[] RADIUS = {0.75, 0.75, 0.95, 0.95};

    /**
     * The bone and offsets go to brain.rig.point(); scale sizes the box, and hull picks hullAt()
     * over partAt() and a taller, wider box.
     */
    private record Part(String bone, float x, float y, float z, double scale, boolean hull) {}
    private static final Part[] PARTS = {
        new Part("body", -11, -11, -12, 1.67, true), new Part("body", 11, -11, -12, 1.67, true),
        new Part("body", -11, -11, 12, 1.67, true), new Part("body", 11, -11, 12, 1.67, true),
        new Part("neck", 0, 0.5F, -4, 1.82, false), new Part("neck", 0, 0.5F, -20, 1.82, false),
        new Part("neck2", 0, 0.5F, -2, 1.82, false), new Part("neck2", 0, 0.5F, -18, 1.82, false),
        new Part("neck2", 0, 0.5F, -34, 1.82, false), new Part("head", 0, 3, -12, 1.87, false),
        new Part("tail", 0, 0.5F, 6, 1.5, false), new Part("tail", 0, 0.5F, 18, 1.5, false),
        new Part("tail", 0, 0.5F, 31, 1.46, false), new Part("tail", 0, 0.5F, 43, 1.42, false)
    };

/**
 * item is matched against the held item's custom id; key is the flag set on the mob once worn.
 */
enum Gear {
        SADDLE("straddle_saddle", "laviathan_body_gear"), TACK("straddle_helmet", "laviathan_head_gear");
        final String item; final NamespacedKey key;
        Gear(String item, String key) { this.item = item; this.key = Items.key(key); }
    }
    static final Gear SADDLE = Gear.SADDLE;
    static final Gear TACK = Gear.TACK;
    private final AnimalBrain brain;
    private final Interaction[] seats = new Interaction[4];
    private final Animals[] parts = new Animals[PARTS.length];
    /**
     * waterTicks is never reset, so water time adds up across visits. decide is the tick when
     * wandering picks a new course. flee counts down after a hit. noInputUntil blocks boarding for
     * gearUser just after gear use.
     */
    private int waterTicks, decide, flee, noInputUntil;
    private UUID gearUser;
    /**
     * ownedGravity records that this class turned gravity off, so it only turns back on what it
     * turned off.
     */
    private boolean swimming, ownedGravity;
    private float course;
    private Vector away;

    Laviathan(AnimalBrain brain) { this.brain = brain; course = brain.mob.getLocation().getYaw(); }

    static boolean obsidian(Entity entity) { return entity.getPersistentDataContainer().has(OBSIDIAN, PersistentDataType.BYTE); }
    static boolean has(Entity entity, Gear gear) { return entity.getPersistentDataContainer().has(gear.key, PersistentDataType.BYTE); }
    static boolean isSeat(Entity entity) { return entity instanceof Interaction && entity.getPersistentDataContainer().has(SEAT_OWNER, PersistentDataType.STRING); }
    boolean swimming() { return swimming; }
    boolean drives() { return swimming || riders() > 0; }

    /**
     * Returns the first passenger that is an online, living, non-spectator player, or null for a
     * missing or removed seat.
     */
    private static Player rider(Interaction seat) {
        if (seat == null || !seat.isValid()) return null;
        for (Entity entity : seat.getPassengers())
            if (entity instanceof Player player && player.isOnline() && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR) return player;
        return null;
    }
    private int riders() { int count = 0; for (Interaction seat : seats) if (rider(seat) != null) count++; return count; }
    /**
     * Steering needs both saddle and tack; the pilot is the rider in the lowest-numbered occupied
     * seat.
     */
    private Player pilot() { if (!has(brain.mob, SADDLE) || !has(brain.mob, TACK)) return null;
        for (Interaction seat : seats) { Player player = rider(seat); if (player != null) return player; } return null; }
    String status() { Player player = pilot();
        return (obsidian(brain.mob) ? "обсидиан" : "магма") + (swimming ? "; плывёт" : "; на суше") + "; седло=" + has(brain.mob, SADDLE) + "; сбруя=" + has(brain.mob, TACK) + "; мест " + riders() + "/4" + (player == null ? "; без управления" : "; рулит " + player.getName()); }
    /**
     * Sets 90 ticks of flight with decide at 0, so the next tick picks a course along away, the
     * flat direction from the attacker to the mob. Only on land with no riders is the normal brain
     * scare used as well.
     */
    void hurt(LivingEntity source) { if (source == null || brain.exhibit()) return; flee = 90; decide = 0; away = brain.mob.getLocation().toVector().subtract(source.getLocation().toVector()).setY(0); if (!swimming && riders() == 0) brain.scare(source, source.getLocation(), 90); }

    /**
     * Example: body yaw 0, seat 2 gives angle 35°, so x = sin 35° × 0.95 ≈ 0.54 and z = −cos 35° ×
     * 0.95 ≈ −0.78, 2.06 above the body.
     */
    private static Location seatAt(Location body, int index) { double yaw = Math.toRadians(body.getYaw() + ANGLE[index]); return body.clone().add(Math.sin(yaw) * RADIUS[index], DECK, -Math.cos(yaw) * RADIUS[index]); }
    /**
     * The box is centred on x and z but grows upward from the given y, so y is the feet level.
     */
    private static BoundingBox box(Location body, double radiusX, double radiusZ, double height) { double x = body.getX(), y = body.getY(), z = body.getZ(); return new BoundingBox(x - radiusX, y, z - radiusZ, x + radiusX, y + height, z + radiusZ); }
    /**
     * Checks the rider's own width and height at the seat spot, both against LavaHabitat.footprint
     * and against the rider's block collision.
     */
    private static boolean freeSeat(Player rider, Location seat) { BoundingBox size = rider.getBoundingBox(); double radiusX = size.getWidthX() / 2, radiusZ = size.getWidthZ() / 2, height = size.getHeight(); return LavaHabitat.footprint(seat, Math.max(radiusX, radiusZ), height) && !rider.wouldCollideUsing(box(seat, radiusX, radiusZ, height)); }
    // Half-width of the hull used for the body's collision checks.
    private boolean fits(Location body) { double radius = (WIDTH - 0.18) / 2; if (!LavaHabitat.footprint(body, radius, HEIGHT) || brain.mob.wouldCollideUsing(box(body, radius, radius, HEIGHT))) return false;
        for (int i = 0; i < seats.length; i++) { Player rider = rider(seats[i]); if (rider != null && (rider.getWorld() != body.getWorld() || !freeSeat(rider, seatAt(body, i)))) return false; }
        return true; }

    private static boolean liquid(Block block) { return LavaHabitat.lava(block) || WaterHabitat.water(block); }
    /**
     * Height of the fluid top. A liquid block above means the full block, y + 1. Otherwise level 0
     * gives 8/9, level 3 gives 5/9, and level 8 or more counts as 8/9.
     */
    private static double top(Block block) { if (liquid(block.getRelative(0, 1, 0))) return block.getY() + 1; int level = block.getBlockData() instanceof Levelled levelled ? levelled.getLevel() : 0; return block.getY() + (level >= 8 ? 8 : 8 - level) / 9D; }
    /**
     * Needs the body inside liquid below its top plus 0.005, or standing at most 0.2 above a
     * liquid block below. It then climbs up to 20 liquid blocks and returns the top of the
     * highest; NaN means not swimming.
     */
    private static double surface(Location body) { Block block = body.getBlock(); if (!liquid(block) || body.getY() >= top(block) + 0.005) { block = block.getRelative(0, -1, 0); if (!liquid(block) || body.getY() > top(block) + 0.2) return Double.NaN; } for (int i = 0; i < 20 && block.getY() < body.getWorld().getMaxHeight() - 1 && liquid(block.getRelative(0, 1, 0)); i++) block = block.getRelative(0, 1, 0); return top(block); }

    void interact(Player player, EquipmentSlot slot, ItemStack held) {
        if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR || player.isInsideVehicle()) return;
        String id = brain.owner.items.id(held);
        // Wearing gear already leaves the item unspent. Otherwise the flag is set and the item
        // used, and noInputUntil holds this player off boarding for 4 ticks.
        for (Gear gear : Gear.values()) if (gear.item.equals(id)) { if (has(brain.mob, gear)) return; brain.mob.getPersistentDataContainer().set(gear.key, PersistentDataType.BYTE, (byte) 1); AlexsMobsPaper.spend(player, slot); player.swingHand(slot); brain.mob.getWorld().playSound(brain.mob.getLocation(), Sound.ENTITY_HORSE_SADDLE, 1, .85F); gearUser = player.getUniqueId(); noInputUntil = brain.ticks + 4; return; }
        // Magma cream only heals while health is below the species maximum, and only a plain item
        // with no custom id counts.
        if (id == null && held.getType() == Material.MAGMA_CREAM && brain.mob.getHealth() < Species.LAVIATHAN.health) { AlexsMobsPaper.spend(player, slot); brain.mob.heal(10, EntityRegainHealthEvent.RegainReason.EATING); player.swingHand(slot); gearUser = player.getUniqueId(); noInputUntil = brain.ticks + 4; return; }
        // Boarding needs the main hand and a saddle, and holding mosquito_larva never boards.
        if (slot != EquipmentSlot.HAND || !has(brain.mob, SADDLE) || "mosquito_larva".equals(id)) return;
        if (brain.ticks < noInputUntil && player.getUniqueId().equals(gearUser)) return;
        // Sneaking dismounts every rider instead of boarding.
        if (player.isSneaking()) { for (Interaction seat : seats) if (seat != null && seat.isValid()) seat.eject(); return; }
        Location body = brain.mob.getLocation(); body.setYaw(brain.mob.getBodyYaw()); Location eye = body.clone().add(0, EYE, 0);
        // No boarding while the eye point is under the liquid surface.
        if (liquid(eye.getBlock()) && eye.getY() < top(eye.getBlock())) return;
        int best = -1; double distance = Double.MAX_VALUE;
        // Chooses the closest seat slot that is empty, removed or unspawned and that the player
        // fits in. Ties keep the lower index, since only a strictly smaller distance replaces it.
        for (int i = 0; i < seats.length; i++) { if (seats[i] != null && seats[i].isValid() && !seats[i].isEmpty()) continue; Location seat = seatAt(body, i); double next = player.getLocation().distanceSquared(seat); if (next >= distance || !freeSeat(player, seat)) continue; best = i; distance = next; }
        // Clears any stale entity still held in the chosen slot before a new one is spawned.
        if (best < 0) return; clearSeat(best);
        int seatIndex = best; Interaction seat = body.getWorld().spawn(seatAt(body, seatIndex), Interaction.class, value -> {
            // Not saved with the chunk and not falling; seats are positioned only through
            // brain.owner.seats.move().
            value.setInteractionWidth(0.55F); value.setInteractionHeight(SEAT_HEIGHT); value.setResponsive(false); value.setPersistent(false); value.setGravity(false);
            value.addScoreboardTag(SEAT_TAG); value.addScoreboardTag(SEAT_TAG + "_" + (seatIndex + 1));
            // Owner UUID and index let isSeat() and other code tie a seat back to this mob.
            PersistentDataContainer data = value.getPersistentDataContainer(); data.set(SEAT_OWNER, PersistentDataType.STRING, brain.mob.getUniqueId().toString()); data.set(SEAT_INDEX, PersistentDataType.INTEGER, seatIndex);
        });
        // Failing to spawn or to mount the player undoes the seat so the slot stays free.
        seats[seatIndex] = seat; if (!seat.isValid() || !seat.addPassenger(player)) { clearSeat(seatIndex); return; }
        brain.halt(); player.swingHand(slot);
    }

    void tick(Location here) {
        // A seat with no valid rider, or in another world than the mob, is removed every tick.
        for (int i = 0; i < seats.length; i++) if (seats[i] != null && (rider(seats[i]) == null || seats[i].getWorld() != here.getWorld())) clearSeat(i);
        if (brain.exhibit()) return; ThreadLocalRandom random = ThreadLocalRandom.current();
        boolean water = brain.mob.isInWater() || WaterHabitat.water(here.getBlock());
        // After 301 counted water ticks the mob turns obsidian once, with armor 30, smoke and a
        // sound; the flag check stops this from running again.
        if (water && !obsidian(brain.mob) && ++waterTicks >= 301) { brain.mob.getPersistentDataContainer().set(OBSIDIAN, PersistentDataType.BYTE, (byte) 1); Herd.setAttribute(brain.mob, Attribute.ARMOR, 30.0); here.getWorld().spawnParticle(Particle.SMOKE, here.clone().add(0, 1.65, 0), 24, 1, .3, 1, .025); here.getWorld().playSound(here, Sound.BLOCK_LAVA_EXTINGUISH, .9F, .68F); }
        double waterline = surface(here); boolean oldSwimming = swimming; swimming = Double.isFinite(waterline);
        if (swimming && brain.mob.hasGravity()) { brain.mob.setGravity(false); ownedGravity = true; }
        if (!swimming && ownedGravity) { brain.mob.setGravity(true); ownedGravity = false; }
        // Going between land and liquid halts the brain and forces a fresh wander course.
        if (oldSwimming != swimming) { decide = 0; brain.halt(); }
        if (swimming) brain.mob.setFallDistance(0); if (flee > 0) flee--;
        if (random.nextInt(950) == 0) AnimalBrain.play(here, "alexsmobs:laviathan_idle", .9F);
        // On land with no riders the normal brain moves the mob; otherwise it is halted here and
        // moved only by teleport.
        int riders = riders(); if (!swimming && riders == 0) return; brain.halt();
        // Horizontal velocity is dropped, and vertical too while swimming, so physics does not
        // fight the teleport movement.
        Vector motion = brain.mob.getVelocity(); if (motion.lengthSquared() > 1.0E-6) brain.mob.setVelocity(new Vector(0, swimming ? 0 : motion.getY(), 0));
        here.setYaw(brain.mob.getBodyYaw()); here.setPitch(0); Location wanted = here.clone(); double ahead = 0, strafe = 0; Player pilot = pilot();
        // Turns at most 10° a tick toward the pilot's view. Forward speed is .226 swimming or .101
        // on land, and backward is half that. Strafe is a quarter of it, e.g. swimming forward and
        // right gives ahead .226, strafe .0565.
        if (pilot != null) { Input input = pilot.getCurrentInput(); float yaw = pilot.getLocation().getYaw(); wanted.setYaw(turn(here.getYaw(), yaw, 10)); if (input.isForward() != input.isBackward()) { ahead = (swimming ? .226 : .101) * (input.isForward() ? 1 : -.5); if (input.isRight() != input.isLeft()) strafe = (input.isRight() ? 1 : -1) * Math.abs(ahead) * .25; } }
        else if (swimming && riders == 0 && (brain.mob.hasAI() || has(brain.mob, TACK))) {
            // A new course is drawn every 65 to 134 ticks: away from the attacker while fleeing,
            // else within ±68° of the current heading.
            if (brain.ticks >= decide) { decide = brain.ticks + random.nextInt(65, 135); if (flee > 0 && away != null && away.lengthSquared() > .001) course = here.clone().setDirection(away).getYaw(); else course = here.getYaw() + random.nextFloat(-68, 68); }
            // With tack but no AI, a course is still drawn but the mob does not move.
            if (brain.mob.hasAI() && !has(brain.mob, TACK)) { wanted.setYaw(turn(here.getYaw(), course, 3.5F)); ahead = flee > 0 ? .125 : .055; }
        }
        // Forward is (−sin, cos) of yaw and strafe is at right angles. At yaw 0, dx = −strafe and
        // dz = ahead.
        double yaw = Math.toRadians(wanted.getYaw()), dx = -Math.sin(yaw) * ahead - Math.cos(yaw) * strafe, dz = Math.cos(yaw) * ahead - Math.sin(yaw) * strafe, dy = 0;
        // Aims 1.1 below the surface with a .024 bob and closes 29% of the gap a tick, limited to
        // −.15 to +.18. Example: 1 block too low gives .29, cut to .18.
        if (swimming) { double target = waterline - 1.1 + .024 * Math.sin(brain.ticks * .084); dy = Math.clamp((target - here.getY()) * .29, -.15, .18); }
        Location next = step(here, wanted, dx, dy, dz, pilot != null);
        // Teleports only for a visible move or turn. A stuck wanderer gets decide reset so it
        // tries a new course next tick.
        if (next != null && (next.distanceSquared(here) > 1.0E-7 || Math.abs(Math.IEEEremainder(next.getYaw() - here.getYaw(), 360)) > .01)) { if (brain.mob.teleport(next)) brain.mob.setBodyYaw(next.getYaw()); }
        else if (pilot == null && swimming && riders == 0) decide = 0;
        Location body = brain.mob.getLocation(); body.setYaw(brain.mob.getBodyYaw());
        // Seats are placed from the mob's real position after the teleport, not from the planned
        // one.
        for (int i = 0; i < seats.length; i++) if (seats[i] != null && seats[i].isValid()) brain.owner.seats.move(seats[i], seatAt(body, i));
    }

    /**
     * Tries the full move first. A pilot on the ground or swimming may then climb one block if
     * solid ground lies under the new spot and both the lift and the raised spot fit. Otherwise
     * the turn is undone if it does not fit, and y, x and z are each tried alone.
     */
    private Location step(Location here, Location wanted, double dx, double dy, double dz, boolean pilot) {
        Location direct = wanted.clone().add(dx, dy, dz); if (fits(direct)) return direct;
        if (pilot && (brain.mob.isOnGround() || swimming) && Math.abs(dx) + Math.abs(dz) > .001) { Location up = direct.clone().add(0, 1, 0); if (up.clone().subtract(0, .14, 0).getBlock().getType().isSolid() && fits(wanted.clone().add(0, 1, 0)) && fits(up)) return up; }
        Location result = wanted.clone(); if (!fits(result)) result.setYaw(here.getYaw());
        if (Math.abs(dy) > .0001 && fits(result.clone().add(0, dy, 0))) result.add(0, dy, 0);
        if (Math.abs(dx) > .0001 && fits(result.clone().add(dx, 0, 0))) result.add(dx, 0, 0);
        if (Math.abs(dz) > .0001 && fits(result.clone().add(0, 0, dz))) result.add(0, 0, dz); return result;
    }
    /**
     * Turns by the shortest way, capped at limit. Example: current 170, wanted −170, limit 10:
     * remainder(−340, 360) = 20, cut to 10, giving 180.
     */
    private static float turn(float current, float wanted, float limit) { return current + (float) Math.clamp(Math.IEEEremainder(wanted - current, 360), -limit, limit); }

    void parts(boolean ready) {
        // Runs only on even ticks; not ready removes every part.
        if ((brain.ticks & 1) != 0) return;
        if (!ready) { clearParts(); return; }
        for (int i = 0; i < PARTS.length; i++) {
        // Example: a hull part of scale 1.67 gets height 2.338 and radius about 0.75.
        Part p = PARTS[i]; double height = p.scale * (p.hull ? 1.4 : .7), radius = p.scale * (p.hull ? .9 : .6) * .5;
        // Lowered by half its height so the box is centred on the bone point; hull parts are kept
        // just above the mob's feet.
        Location at = brain.rig.point(p.bone, p.x, p.y, p.z).subtract(0, height * .5, 0);
        if (p.hull) at.setY(Math.max(at.getY(), brain.mob.getY() + .012));
        // A part that would be blocked is removed rather than pushed into blocks.
        if (!LavaHabitat.footprint(at, radius, height) || brain.mob.wouldCollideUsing(box(at, radius, radius, height))) { if (parts[i] != null) { brain.owner.removePart(parts[i]); parts[i] = null; } continue; }
        Animals current = parts[i];
        if (current == null || !current.isValid() || current.getWorld() != at.getWorld()) {
            if (current != null) brain.owner.removePart(current);
            current = p.hull ? brain.owner.hullAt(brain, at, p.scale, i) : brain.owner.partAt(brain, at, p.scale, i); parts[i] = current;
        } else if (current.getLocation().distanceSquared(at) > 1.0E-4) current.teleport(at);
        }
    }
    private void clearParts() { for (int i = 0; i < parts.length; i++) if (parts[i] != null) { brain.owner.removePart(parts[i]); parts[i] = null; } }
    /**
     * The slot is nulled before eject and remove, so nothing later sees a seat that is half torn
     * down.
     */
    private void clearSeat(int index) { Interaction seat = seats[index]; seats[index] = null; if (seat != null) { seat.eject(); seat.remove(); } }
    void close() { clearParts(); for (int i = 0; i < seats.length; i++) clearSeat(i); if (ownedGravity && !brain.mob.isDead()) brain.mob.setGravity(true); }
}
