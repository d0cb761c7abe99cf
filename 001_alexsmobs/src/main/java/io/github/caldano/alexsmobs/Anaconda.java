/*
 * Runs a segmented snake whose head is the mob itself. A chain of 3 to 5 segments trails behind
 * it, each made of a rig display and a `Cat` used as a hitbox. `tick` records head yaw into a
 * 64-entry ring buffer and, every other tick, places each segment from an older entry, chaining
 * positions from the head backwards. `hunt` switches between biting and a timed strangle hold on
 * one target. The segment count, skin bits and feed count live in the mob's persistent data, so
 * the snake keeps its length and look across reloads. `close` removes every segment's display and
 * hitbox.
 */
package io.github.caldano.alexsmobs;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.Cat;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

final class Anaconda {
    private static final NamespacedKey SKIN = Items.key("anaconda_skin");
    private static final NamespacedKey LENGTH = Items.key("anaconda_segments");
    private static final NamespacedKey FEED = Items.key("anaconda_feeds");
    private static final int MIN = 3;
    private static final int MAX = 5;

    private final AnimalBrain brain;
    private final Segment[] segments;
    // Ring buffer of recent head yaws; each segment trails a few entries behind.
    private final float[] headings = new float[64];
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    /**
     * Index of the newest entry in `headings`, always kept within 0..63 by masking.
     */
    private int headAt;
    /**
     * Bit 0 marks the yellow skin and bit 1 marks shedding.
     */
    private int skin;
    private int feeds;
    private int nextSlither;
    private int nextBite;
    private int biteUntil;
    private int strangleUntil;
    private int nextShade;
    private float yaw;
    private double steps;
    private Location last;
    private LivingEntity target;

    Anaconda(AnimalBrain brain) {
        this.brain = brain;
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        // A stored length is reused, and a first spawn picks 3..5. The value is clamped and
        // written back so the length never changes later.
        int count = Math.clamp(data.getOrDefault(LENGTH, PersistentDataType.INTEGER,
                random.nextInt(MIN, MAX + 1)), MIN, MAX);
        data.set(LENGTH, PersistentDataType.INTEGER, count);
        skin = Math.clamp(data.getOrDefault(SKIN, PersistentDataType.INTEGER,
                random.nextInt(4)), 0, 3);
        data.set(SKIN, PersistentDataType.INTEGER, skin);
        feeds = Math.clamp(data.getOrDefault(FEED, PersistentDataType.INTEGER, 0), 0, 16);
        segments = new Segment[count];
        for (int i = 0; i < count; i++) {
            // The first segment is the neck and the last is the tail, so a length of 3 gives neck,
            // body, tail.
            boolean tail = i == count - 1;
            boolean neck = i == 0;
            segments[i] = new Segment(brain.owner.partRig(tail
                    ? "anaconda_tail"
                    : neck ? "anaconda_neck" : "anaconda_body").new Instance(), neck, tail);
        }
        reset(brain.mob.getLocation());
    }

    /**
     * Filling the buffer with the current yaw lines every segment up straight behind the head.
     */
    private void reset(Location location) {
        yaw = brain.mob.getBodyYaw();
        Arrays.fill(headings, yaw);
        headAt = 0;
        for (Segment segment : segments) {
            segment.pitch = 0.0F;
        }
        last = location.clone();
    }

    float bodyYaw() {
        return yaw;
    }

    float strangle() {
        // Returns the fraction of the hold left, saturating at 40 ticks: with 20 ticks left it
        // returns 0.5, and with 60 left it returns 1.
        return Math.clamp((strangleUntil - brain.ticks) / 40.0F, 0.0F, 1.0F);
    }

    boolean biting() {
        return brain.ticks < biteUntil;
    }

    String variant() {
        // For example, skin 3 gives the species id followed by "_yellow_shedding".
        boolean yellow = (skin & 1) != 0;
        boolean shedding = (skin & 2) != 0;
        return brain.species.id + (yellow ? "_yellow" : "") + (shedding ? "_shedding" : "");
    }

    String partVariant(boolean neck, boolean tail) {
        return (tail ? "anaconda_tail" : neck ? "anaconda_neck" : "anaconda_body")
                + ((skin & 1) != 0 ? "_yellow" : "")
                + ((skin & 2) != 0 ? "_shedding" : "");
    }

    /**
     * The label follows a priority: strangling, then biting, then chasing, then swimming or
     * crawling.
     */
    String status() {
        if (strangle() > 0.0F) {
            return "душит добычу";
        }
        if (biting()) {
            return "кусает";
        }
        if (target != null) {
            return "преследует";
        }
        return brain.mob.isInWater() ? "плавает" : feeds > 0 ? "сытая, ползёт" : "ползёт";
    }

    void tick(Location location) {
        // A change of world or a jump of more than 3 blocks clears the trail instead of stretching
        // segments across the gap.
        if (location.getWorld() != last.getWorld() || location.distanceSquared(last) > 9.0) {
            reset(location);
        }

        // `IEEEremainder` wraps the difference into -180..180, and the turn is limited to 7
        // degrees per tick. With a body yaw of 350 and a current yaw of 10, the difference 340
        // becomes -20, is clamped to -7, and yaw becomes 3.
        yaw += (float) Math.clamp(Math.IEEEremainder(brain.mob.getBodyYaw() - yaw, 360.0), -7.0, 7.0);
        double moved = location.distance(last);
        // The buffer advances only while moving, so a standing snake rewrites one entry and its
        // body does not coil.
        if (moved > 0.03) {
            headAt = (headAt + 1) & 63;
        }
        headings[headAt] = yaw;
        last = location.clone();

        // The slither sound plays once per 0.85 blocks travelled on the ground.
        if (!brain.exhibit() && brain.mob.isOnGround() && (steps += moved) > 0.85) {
            AnimalBrain.play(location, "alexsmobs:anaconda_slither", 0.55F);
            steps = 0.0;
        }

        // After the 2400-tick wait, each tick has a 1 in 2400 chance to toggle shedding, but only
        // at night or in light of 12 or less.
        if (!brain.exhibit() && brain.ticks >= nextShade && random.nextInt(2_400) == 0
                && (!brain.mob.getWorld().isDayTime() || brain.mob.getLocation().getBlock().getLightLevel() <= 12)) {
            // This flips the shedding bit and keeps the yellow bit. Skin 1 becomes 3 and drops a
            // shed skin, while 3 becomes 1 and drops nothing.
            boolean renew = (skin & 2) == 0;
            skin = (skin & 1) | (renew ? 2 : 0);
            brain.mob.getPersistentDataContainer().set(SKIN, PersistentDataType.INTEGER, skin);
            if (renew) {
                brain.mob.getWorld().dropItemNaturally(location, brain.owner.items.make("shed_snake_skin"));
            }
            nextShade = brain.ticks + 2_400;
        }

        // Segment placement runs only on even ticks.
        if ((brain.ticks & 1) != 0) {
            return;
        }

        Location anchor = location.clone();
        for (int i = 0; i < segments.length; i++) {
            Segment segment = segments[i];
            // Segment i reads the yaw 5 + 4i entries back, so the neck uses 5 and the third
            // segment uses 13. The mask wraps negative indices: with headAt 2, the neck reads
            // entry 61.
            float rawYaw = headings[(headAt - 5 - i * 4) & 63];
            double rad = Math.toRadians(rawYaw);
            // Tail links are shorter, and babies use 65% spacing.
            double distance = (segment.tail ? 0.4 : 0.5) * (brain.mob.isAdult() ? 1.0 : 0.65);
            // Each segment sits behind the previous point, opposite the facing direction for that
            // yaw.
            Location place = anchor.clone().add(Math.sin(rad) * distance, 0.0, -Math.cos(rad) * distance);
            // An unloaded chunk ends the chain here: this segment and every later one lose their
            // display and hitbox.
            if (!place.getWorld().isChunkLoaded(place.getBlockX() >> 4, place.getBlockZ() >> 4)) {
                discardFrom(i);
                return;
            }

            // Follows the ground, but never more than 0.4 blocks above or below the previous link.
            Location ground = Herd.standPosition(place, 1);
            if (ground != null) {
                place.setY(anchor.getY() + Math.clamp(ground.getY() - anchor.getY(), -0.4, 0.4));
            }
            // Pitch is the slope to the previous link, and it moves toward that slope by at most
            // 0.16 radians per update to avoid snapping.
            float pitch = (float) Math.atan2(anchor.getY() - place.getY(), distance);
            segment.pitch += Math.clamp(pitch - segment.pitch, -0.16F, 0.16F);
            syncBox(segment, place, rawYaw);
            if (brain.ticks % 2 == 0) {
                segment.view.drawPart(brain, place.clone(), rawYaw, segment.pitch,
                        i, segment.tail, segment.neck);
            }
            anchor = place;
        }
    }

    void hunt() {
        if (brain.exhibit() || !brain.mob.hasAI()) {
            return;
        }
        Location source = brain.mob.getLocation();
        // While a hold is active, the target takes 2 damage and a slight downward push every 20
        // ticks. The hold ends early if the target dies, leaves the world or moves more than 3
        // blocks away.
        if (brain.ticks < strangleUntil) {
            LivingEntity held = target;
            if (held == null || !held.isValid() || held.isDead() || held.getWorld() != source.getWorld()
                    || held.getLocation().distanceSquared(source) > 9.0) {
                strangleUntil = 0;
                target = null;
                return;
            }
            if (brain.ticks % 20 == 0) {
                held.damage(2.0, brain.mob);
                held.setVelocity(new Vector(0.0, -0.05, 0.0));
                AnimalBrain.play(source, "alexsmobs:anaconda_attack", 0.7F);
            }
            brain.mob.lookAt(held, 60.0F, 40.0F);
            return;
        }
        if (brain.ticks < nextBite) {
            return;
        }
        // Picks the first living entity within 3.2 blocks horizontally and 2.2 vertically.
        // Creative and spectator players, segment hitboxes and other managed mobs are skipped.
        LivingEntity prey = source.getWorld().getNearbyEntitiesByType(LivingEntity.class, source,
                        3.2, 2.2, 3.2,
                        entity -> entity != brain.mob
                                && (!(entity instanceof Player player)
                                || player.getGameMode() != GameMode.CREATIVE
                                && player.getGameMode() != GameMode.SPECTATOR)
                                && entity.isValid()
                                && !entity.isDead()
                                && !brain.owner.part(entity)
                                && brain.owner.brain(entity) == null)
                .stream().findFirst().orElse(null);
        if (prey == null) {
            return;
        }
        // A bite deals 4 damage, shows the biting pose for 6 ticks and waits 28 to 59 ticks before
        // the next one.
        prey.damage(4.0, brain.mob);
        biteUntil = brain.ticks + 6;
        nextBite = brain.ticks + random.nextInt(28, 60);
        AnimalBrain.play(source, "alexsmobs:anaconda_attack", 0.8F);
        // Only prey at most 2 blocks wide is grabbed, for a hold of 80 to 139 ticks.
        if (prey.getWidth() <= 2.0) {
            target = prey;
            strangleUntil = brain.ticks + random.nextInt(80, 140);
            prey.setVelocity(new Vector(0.0, 0.02, 0.0));
        }
    }

    /**
     * Returns false for anything other than raw or cooked chicken, leaving the item untouched.
     * Each feeding adds to a count capped at 16 and heals 4 up to the species maximum.
     */
    boolean feed(Player player, ItemStack item) {
        Material food = item.getType();
        if (food != Material.CHICKEN && food != Material.COOKED_CHICKEN) {
            return false;
        }
        if (feeds < 16) {
            feeds++;
        }
        if (brain.mob.getHealth() < brain.species.health) {
            brain.mob.setHealth(Math.min(brain.species.health, brain.mob.getHealth() + 4.0));
        }
        brain.mob.getWorld().spawnParticle(Particle.HEART, here().add(0.0, 0.6, 0.0), 3,
                0.18, 0.16, 0.18, 0.0);
        if (player.getGameMode() != GameMode.CREATIVE) {
            item.subtract(1);
        }
        return true;
    }

    private Location here() {
        return brain.mob.getLocation();
    }

    /**
     * Exhibit snakes never write back, so their persistent data stays as it was.
     */
    void store() {
        if (brain.exhibit()) {
            return;
        }
        PersistentDataContainer data = brain.mob.getPersistentDataContainer();
        data.set(SKIN, PersistentDataType.INTEGER, skin);
        data.set(FEED, PersistentDataType.INTEGER, feeds);
    }

    /**
     * Drops a hitbox that has changed world or become invalid, then creates a new one or moves the
     * existing one. A move happens only when the box is more than 0.01 blocks away, and the box's
     * health is kept equal to the snake's.
     */
    private void syncBox(Segment segment, Location point, float rawYaw) {
        if (segment.box != null
                && (segment.box.getWorld() != point.getWorld() || !segment.box.isValid())) {
            brain.owner.removePart(segment.box);
            segment.box = null;
        }
        point.setYaw(rawYaw);
        point.setPitch(0.0F);
        if (segment.box == null) {
            segment.box = brain.owner.partAt(brain, point, 0.44);
            return;
        }
        if (segment.box.getLocation().distanceSquared(point) > 1.0E-4) {
            segment.box.teleport(point);
        }
        if (segment.box.getHealth() != brain.mob.getHealth() && brain.mob.getHealth() > 0.0) {
            segment.box.setHealth(brain.mob.getHealth());
        }
    }

    /**
     * Closes the display and removes the hitbox of every segment from index `first` to the end of
     * the chain.
     */
    private void discardFrom(int first) {
        for (int i = first; i < segments.length; i++) {
            Segment segment = segments[i];
            segment.view.close();
            if (segment.box != null) {
                brain.owner.removePart(segment.box);
                segment.box = null;
            }
        }
    }

    void close() {
        discardFrom(0);
    }

    /**
     * Holds one link of the body: its display, its role in the chain, its hitbox (null until
     * placed) and its smoothed pitch.
     */
    private static final class Segment {
        final Rig.Instance view;
        final boolean tail;
        final boolean neck;
        Cat box;
        float pitch;

        Segment(Rig.Instance view, boolean neck, boolean tail) {
            this.view = view;
            this.neck = neck;
            this.tail = tail;
        }
    }
}
