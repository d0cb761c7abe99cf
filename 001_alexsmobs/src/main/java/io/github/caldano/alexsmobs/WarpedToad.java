/*
 * Controls one toad mob through its AnimalBrain: taming with larvae, a follow/sit/wander mode, and
 * a tongue lash that pulls and bites insect prey. The constructor reads the owner and mode from
 * the mob's persistent data, and store writes them back after each change. tick runs the behaviour
 * each update in priority order: refresh the swimming flag, bail out when riding, leashed, sitting
 * or breeding, keep or find a target, then advance the lash or chase, else follow the owner or
 * idle. tongueScale and tonguePitch report the lash state that tick builds up in tongue, reach and
 * pitch.
 */
package io.github.caldano.alexsmobs;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.damage.DamageSource;
import org.bukkit.damage.DamageType;
import org.bukkit.entity.Animals;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

final class WarpedToad {
    static final String LARVA = "mosquito_larva";
    private static final NamespacedKey OWNER = Items.key("toad_owner");
    private static final NamespacedKey MODE = Items.key("toad_mode");
    private final AnimalBrain brain;
    private UUID owner;
    private LivingEntity target;
    private int mode;
    private int cooldown;
    private int tongue;
    private int scan;
    private double reach;
    private double pitch;
    private boolean wet;

    WarpedToad(AnimalBrain brain) {
        this.brain = brain;
        var data = brain.mob.getPersistentDataContainer();
        // A stored value that does not parse as a UUID throws here and leaves owner null, so the
        // toad loads wild; mode is read only for tamed toads and clamped to 0..2.
        try { owner = UUID.fromString(data.getOrDefault(OWNER, PersistentDataType.STRING, "")); }
        catch (IllegalArgumentException ignored) {}
        if (owner != null) mode = Math.clamp(data.getOrDefault(MODE, PersistentDataType.INTEGER, 0), 0, 2);
    }

    /**
     * The owner is written only when set, but the mode is always written.
     */
    private void store() { if (owner != null) brain.mob.getPersistentDataContainer().set(OWNER, PersistentDataType.STRING, owner.toString()); brain.mob.getPersistentDataContainer().set(MODE, PersistentDataType.INTEGER, mode); }
    /**
     * Only the owner is copied, so the child's constructor falls back to mode 0 unless its own
     * data already holds a mode.
     */
    static void inherit(AnimalBrain parent, Animals child) { if (parent.toad.owner != null) child.getPersistentDataContainer().set(OWNER, PersistentDataType.STRING, parent.toad.owner.toString()); }

    String status() { return "владелец=" + (owner == null ? "нет" : owner) + "; режим=" + mode + "; язык=" + tongue + (wet ? "; плавает" : ""); }
    boolean sitting() { return mode == 2; }
    boolean swimming() { return wet; }
    /**
     * The lash envelope grows over ticks 1..5, stays at 1, then shrinks to 0 at tick 13. For
     * example, with tongue 3 and reach 4 it gives 4 * min(0.6, 10/7) / 0.78125 = 3.072, and with
     * tongue 0 it gives 0.
     */
    float tongueScale() { return (float) (reach * Math.min(1, Math.min(tongue / 5D, (13 - tongue) / 7D)) / 0.78125); }
    float tonguePitch() { return (float) pitch; }
    /**
     * The && binds first: swimming or sitting always counts, while a target or follow mode counts
     * only outside love mode.
     */
    boolean needsDrive() { return wet || sitting() || !brain.mob.isLoveMode() && (target != null || mode == 1); }

    boolean interact(Player player, EquipmentSlot hand, ItemStack held) {
        if (brain.exhibit() || player.getGameMode() == GameMode.SPECTATOR) return false;
        var item = brain.owner.items.id(held);
        // Every larva fed to a wild toad is used up, and the toad is tamed on a one-in-three roll.
        if (owner == null && LARVA.equals(item)) {
            AlexsMobsPaper.spend(player, hand); eat();
            if (ThreadLocalRandom.current().nextInt(3) == 0) {
                owner = player.getUniqueId(); target = null; store();
                brain.mob.getWorld().spawnParticle(Particle.HEART, brain.mob.getLocation().add(0, 1, 0), 7, .35, .3, .35, 0);
            } else brain.mob.getWorld().spawnParticle(Particle.SMOKE, brain.mob.getLocation().add(0, 1, 0), 6, .35, .3, .35, .01);
            return true;
        }
        if (owner == null) return false;
        // For a tamed toad, larvae go through brain.feed, and the held stack is put back in the
        // hand slot only when feed accepts it.
        if (LARVA.equals(item) && brain.feed(player, held)) { player.getInventory().setItem(hand, held); eat(); return true; }
        // Insects heal 5 points, but only when the toad is below its species' maximum health.
        if (Species.insect(item) && brain.mob.getHealth() < brain.species.health) { brain.mob.heal(5); AlexsMobsPaper.spend(player, hand); eat(); return true; }
        if (hand == EquipmentSlot.HAND && held.isEmpty() && owner.equals(player.getUniqueId())) {
            // Only the owner with an empty main hand can cycle the mode 0 -> 1 -> 2 -> 0, and the
            // target and tongue are cleared so that a lash in progress stops.
            mode = (mode + 1) % 3; target = null; tongue = 0; brain.halt(); store();
            player.sendActionBar(Component.text(mode == 1 ? "Идёт за вами" : mode == 2 ? "Сидит" : "Свободно гуляет"));
            return true;
        }
        return false;
    }

    private void eat() { brain.mob.getWorld().playSound(brain.mob.getLocation(), Sound.ENTITY_STRIDER_EAT, .8F, 1); }
    boolean tame() { return owner != null; }
    /**
     * A wild toad applies only Targeting.attackable; a tamed one also spares its owner and any
     * tameable with the same owner.
     */
    private boolean valid(LivingEntity entity) { return Targeting.attackable(brain, entity) && (owner == null || (!owner.equals(entity.getUniqueId()) && (!(entity instanceof Tameable tameable) || !owner.equals(tameable.getOwnerUniqueId())))); }
    /**
     * Plugin species are checked first, so an entity mapped to a species never falls through to
     * the vanilla spider or silverfish check.
     */
    private boolean insect(LivingEntity entity) { var other = brain.owner.species(entity); if (other != null) return other == Species.COCKROACH || other == Species.FLY || other == Species.CRIMSON_MOSQUITO || other == Species.WARPED_MOSCO; return switch (entity.getType()) { case SPIDER, CAVE_SPIDER, SILVERFISH -> true; default -> false; }; }
    void hurt(LivingEntity attacker) { if (!sitting() && valid(attacker)) target = attacker; }
    /**
     * Retaliation on the owner's behalf happens only when the victim is this toad's owner.
     */
    void defend(Player player, LivingEntity attacker) { if (!sitting() && player.getUniqueId().equals(owner) && valid(attacker)) target = attacker; }

    void tick(Location location) {
        if (brain.exhibit() || !brain.mob.hasAI()) return; var world = location.getWorld(); var random = ThreadLocalRandom.current();
        // Wet means a LavaHabitat-wet block with liquid 0.32 above the feet, or being in water, a
        // bubble column or lava.
        wet = LavaHabitat.wet(location.getBlock()) && location.clone().add(0, .32, 0).getBlock().isLiquid() || brain.mob.isInWaterOrBubbleColumn() || brain.mob.isInLava();
        // Gravity is off while wet so that the swim velocities set below control the depth, and
        // fire and air are reset every tick.
        brain.mob.setGravity(!wet); brain.mob.setFireTicks(0); brain.mob.setRemainingAir(brain.mob.getMaximumAir());
        if (random.nextInt(900) == 0) AnimalBrain.play(location, "alexsmobs:warped_toad_idle", .8F);
        // Riding, being leashed, sitting or breeding cancels the lash and skips all targeting and
        // movement.
        if (brain.mob.isInsideVehicle() || brain.mob.isLeashed() || sitting() || brain.mob.isLoveMode()) { tongue = 0; if (sitting()) brain.halt(); return; }
        if (cooldown > 0) cooldown--;
        // Targets that become invalid or move farther than 20 blocks (400 squared) are dropped.
        if (!valid(target) || target.getLocation().distanceSquared(location) > 400) { target = null; tongue = 0; }
        if (target == null && brain.ticks >= scan) {
            // The next scan is 12 to 25 ticks away. Because best starts at 256, only candidates
            // within 16 blocks qualify, and the loop keeps the nearest visible insect.
            scan = brain.ticks + random.nextInt(12, 26); var best = 256D;
            for (var candidate : world.getNearbyLivingEntities(location, 16, 9, 16)) { var distance = candidate.getLocation().distanceSquared(location); if (distance < best && valid(candidate) && insect(candidate) && brain.mob.hasLineOfSight(candidate)) { target = candidate; best = distance; } }
        }
        if (target != null) {
            var eye = target.getEyeLocation(); var sight = brain.mob.hasLineOfSight(target); var distance = location.distanceSquared(eye);
            if (!sight && tongue > 0) tongue = 0;
            // A lash starts only when the cooldown has run out and the target's eye is visible and
            // within 8 blocks (64 squared); the 18-tick cooldown counts from the start.
            if (tongue == 0 && cooldown == 0 && distance < 64 && sight) { tongue = 1; cooldown = 18; brain.halt(); }
            if (tongue > 0) {
                var mouth = location.clone().add(0, Math.min(1.08, brain.mob.getHeight() * 0.75), 0);
                var direction = eye.toVector().subtract(mouth.toVector());
                var yaw = (float) Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
                brain.mob.setRotation(yaw, 0); brain.mob.setBodyYaw(yaw);
                // Pitch is in radians, and it is negative when the target is above the mouth; the
                // reach is capped at 8 blocks.
                pitch = -Math.atan2(direction.getY(), Math.hypot(direction.getX(), direction.getZ())); reach = Math.min(8, direction.length() + .2);
                tongue++;
                // Pull the prey towards the mouth, then bite at the end of the lash
                if (tongue >= 6 && tongue <= 12) {
                    var pull = mouth.toVector().subtract(eye.toVector());
                    // The pull speed is 0.28 per block of reach, capped at 0.86; for example, a
                    // reach of 2 gives 0.56. No pull is applied within half a block of the mouth.
                    if (pull.lengthSquared() > .25) target.setVelocity(pull.normalize().multiply(Math.min(.86, reach * .28)));
                    // The bite lands once, on tick 12, only if the target is still visible and
                    // within 9 blocks; a crimson mosquito takes 10000 damage and any other target
                    // takes 2.
                    if (tongue == 12 && sight && distance < 81) target.damage(brain.owner.species(target) == Species.CRIMSON_MOSQUITO ? 10000 : 2, DamageSource.builder(DamageType.MOB_ATTACK).withCausingEntity(brain.mob).withDirectEntity(brain.mob).build());
                }
                if (tongue >= 13) tongue = 0;
            } else if (brain.ticks % 5 == 0 || wet) go(location, target.getLocation(), 1.05);
            return;
        }
        // Follow mode stops within 3 blocks of the owner, or when the owner is offline, in another
        // world or spectating, and the return skips idle drifting.
        if (mode == 1 && owner != null) { var player = Bukkit.getPlayer(owner); if (player == null || player.getWorld() != world || player.getGameMode() == GameMode.SPECTATOR || player.getLocation().distanceSquared(location) <= 9) brain.halt(); else if (wet || brain.ticks % 5 == 0) go(location, player.getLocation(), 1.1); return; }
        if (wet) {
            // Every 25 ticks a swimming toad takes a 0.13-speed drift step toward a random point
            // within 2 blocks, and only if EndFlight.fit accepts the spot.
            if (brain.ticks % 25 == 0) {
                var point = location.clone().add(random.nextDouble(-2, 2), random.nextDouble(-0.3, 0.3), random.nextDouble(-2, 2));
                var direction = point.toVector().subtract(location.toVector());
                // A direction of near-zero length is not normalized, which avoids dividing by its
                // length.
                if (direction.lengthSquared() > .001) direction.normalize().multiply(.13);
                if (EndFlight.fit(brain.mob, location.clone().add(direction))) brain.mob.setVelocity(direction);
            }
        } else if (brain.mob.isOnGround() && brain.mob.getPathfinder().hasPath() && brain.ticks % 23 == 0) brain.mob.setVelocity(brain.mob.getVelocity().setY(0.31));
    }

    /**
     * Swimming moves through EndFlight.move with the speed scaled by 0.13, and land moves through
     * the brain's pathing.
     */
    private void go(Location start, Location destination, double speed) { if (wet) EndFlight.move(brain, start, destination, .13 * speed, .095); else brain.move(destination, speed); }
}
