/*
 * Controls a liquid-dwelling serpent mob and the chain of segments trailing behind its head. Each
 * tick, tick() clears fire and refills air, then picks prey or a board to swim to. It steers
 * through liquid by probing rays, launches timed leaps out of liquid and paths back to liquid when
 * stranded on land. The follow() method is called separately with the head position and lays out
 * every Link behind the head, each with a rig and a hitbox entity that mirrors the head's health.
 * Most timers are tick deadlines compared against animal.ticks.
 */
package io.github.caldano.alexsmobs;

import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Cat;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.WitherSkeleton;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

// Bone Serpent behaviour: swimming, leaping out of liquid and a chain of trailing segments that follow the head.
final class BoneSerpent {
    private final AnimalBrain animal;
    private final Link[] chain;
    /**
     * The segment count is stored on the mob under this key, so the same mob keeps its length once
     * the value is written.
     */
    private static final NamespacedKey LENGTH = Items.key("bone_serpent_segments");

    private Location lastHead, swimGoal, shore;
    private LivingEntity target;
    private UUID board;
    private Vector flight;
    private Leap leap;
    /**
     * Tick deadlines compared against animal.ticks, except airborne, which counts ticks since the
     * current leap began; retaliationUntil of 0 means no grudge is running.
     */
    private int airborne, nextLeap, nextBite, jawUntil, retaliationUntil, nextTarget, nextBoard, nextSwim, nextShore, nextPath;
    private final ThreadLocalRandom random = ThreadLocalRandom.current();
    // Smoothed trajectory pitch in radians.
    private float pitch;
    /**
     * True while a shore spot has been found for a serpent on land.
     */
    private boolean seeking;

    /**
     * A null leap means the serpent is not leaping; the kind sets horizontal speed, lift, cooldown
     * and whether bites happen mid-air.
     */
    private enum Leap { IDLE, HUNT, SHOW }

    /**
     * Per-segment state: at is the last placed location (null forces a fresh placement), box is
     * its hitbox entity and retry is the earliest tick the box may be respawned.
     */
    private static final class Link {
        final Rig.Instance rig;
        final boolean tail;
        Location at;
        Cat box;
        int retry;

        Link(Rig.Instance rig, boolean tail) {
            this.rig = rig;
            this.tail = tail;
        }
    }

    BoneSerpent(AnimalBrain animal) {
        this.animal = animal;
        // Uses the stored count, or a random 7 to 14 when none is stored, and clamps it to 7 to 14
        // before writing it back; a stored 20 becomes 14.
        int segments = Math.clamp(animal.mob.getPersistentDataContainer().getOrDefault(
                LENGTH, PersistentDataType.INTEGER, random.nextInt(7, 15)), 7, 14);
        animal.mob.getPersistentDataContainer().set(LENGTH, PersistentDataType.INTEGER, segments);
        chain = new Link[segments];
        for (int i = 0; i < segments; i++) {
            boolean tail = i == segments - 1;
            // Only the last link gets the tail rig.
            chain[i] = new Link(animal.owner.partRig(tail ? "bone_serpent_tail" : "bone_serpent_mid").new Instance(), tail);
        }
        // Delays the first leap by 30 ticks.
        nextLeap = animal.ticks + 30;
    }

    float pitch() {
        return pitch;
    }

    // Jaw openness, falling from 1 to 0 over the last five ticks of a bite.
    float jaw() {
        // bite sets jawUntil to ticks + 7, so at ticks + 2 the value is 5 / 5 = 1, at ticks + 4 it
        // is 3 / 5 = 0.6 and from ticks + 7 it is 0.
        return Math.clamp((jawUntil - animal.ticks) / 5F, 0F, 1F);
    }

    String status() {
        // Any leap kind wins over hunting, board, searching and plain swimming states; the segment
        // count is always appended.
        return (leap == Leap.SHOW ? "показательный прыжок"
                : leap == Leap.HUNT ? "бросок на добычу"
                : leap == Leap.IDLE ? "прыжок"
                : target != null ? "охотится"
                : board != null ? "плывёт к доске"
                : seeking ? "ищет жидкость" : LavaHabitat.wet(animal.mob.getLocation().getBlock()) ? "плавает" : "на суше")
                + "; сегментов=" + chain.length;
    }

    private boolean valid(LivingEntity candidate, Location where) {
        // 1024 is 32 squared, so candidates farther than 32 blocks are rejected, as is any player
        // the boards mark as a serpent friend.
        return Targeting.attackable(animal, candidate) && where.distanceSquared(candidate.getLocation()) <= 1024
                && (!(candidate instanceof Player player) || !animal.owner.boards().serpentFriend(player));
    }

    // Players first, then villagers, then wither skeletons, then anything else.
    private int priority(LivingEntity candidate) {
        if (candidate instanceof Player) return 0;
        if (candidate instanceof AbstractVillager) return 1;
        if (candidate instanceof WitherSkeleton) return 2;
        return 3;
    }

    // Wither skeletons and soul vultures are always prey; players and villagers only while serpents are not neutral.
    private boolean prey(LivingEntity candidate) {
        if (candidate instanceof WitherSkeleton) return true;
        if (candidate instanceof Player || candidate instanceof AbstractVillager)
            return !animal.owner.neutralSerpents();
        Species species = animal.owner.species(candidate);
        return species != null && species.id.equals("soul_vulture");
    }

    // Targets the attacker and rallies nearby idle serpents; the grudge expires after 300 ticks.
    void revenge(LivingEntity attacker) {
        Location home = animal.mob.getLocation();
        if (!valid(attacker, home)) return;
        target = attacker;
        retaliationUntil = animal.ticks + 300;
        for (LivingEntity neighbour : home.getWorld().getNearbyLivingEntities(home, 12, 6, 12)) {
            AnimalBrain brain = animal.owner.brain(neighbour);
            // Skips non-serpents, itself, exhibits, serpents that already have a target and those
            // for which the attacker is out of range; each rallied serpent times the grudge on its
            // own tick counter.
            if (brain == null || brain.serpent == null || brain.serpent == this || brain.exhibit()
                    || brain.serpent.target != null || !brain.serpent.valid(attacker, neighbour.getLocation())) continue;
            brain.serpent.target = attacker;
            brain.serpent.retaliationUntil = brain.ticks + 300;
        }
    }

    void tick(Location where) {
        // The serpent never burns or drowns: fire and air are reset every tick.
        if (animal.mob.getFireTicks() > 0) animal.mob.setFireTicks(0);
        if (animal.mob.getRemainingAir() < animal.mob.getMaximumAir()) animal.mob.setRemainingAir(animal.mob.getMaximumAir());
        if (animal.exhibit()) return;
        // Serpents are removed outright on peaceful difficulty.
        if (where.getWorld().getDifficulty() == Difficulty.PEACEFUL) { animal.mob.remove(); return; }
        if (!animal.mob.hasAI()) return;
        Vector velocity = animal.mob.getVelocity();
        boolean water = LavaHabitat.wet(where.getBlock());
        // Pitch follows the velocity angle, but horizontal speed is floored at 0.22 so slow
        // movement does not tilt steeply; velocity y 0.5 with horizontal 0.1 gives -atan2(0.5,
        // 0.22), about -1.156, clamped to -1.15. On land outside a leap the wanted pitch is 0.
        float wanted = water || leap != null ? (float) Math.clamp(-Math.atan2(velocity.getY(),
                Math.max(0.22, Math.hypot(velocity.getX(), velocity.getZ()))), -1.15, 1.15) : 0;
        // Moves 37% of the remaining gap each tick.
        pitch += (wanted - pitch) * 0.37F;
        looking(where);
        if (animal.ticks % 110 == 0 && random.nextInt(3) == 0) AnimalBrain.play(where, "alexsmobs:bone_serpent_idle", 0.9F);
        // Bites happen while hunting mid-leap or while swimming with a target; IDLE and SHOW leaps
        // never bite.
        if (leap == Leap.HUNT || leap == null && target != null) bite(where);
        if (leap != null) {
            // A leap ends when leashed or when fly refuses the next step; the splash sound plays
            // only if it ended in liquid. While fly succeeds, the rest of the tick is skipped.
            if (animal.mob.isLeashed() || !fly(where, water)) {
                if (water) where.getWorld().playSound(where, "alexsmobs:bone_serpent_jump", SoundCategory.HOSTILE, 0.85F, 0.8F);
                flight = null;
                leap = null;
            } else return;
        }

        // Gravity is off in liquid so the serpent holds its depth, and on out of it.
        animal.mob.setGravity(!water);
        if (animal.mob.isLeashed()) return;
        if (water) {
            animal.mob.setFallDistance(0);
            animal.halt();
            shore = null;
            seeking = false;
            Location touch = animal.owner.boards().serpentBoard(board, where);
            if (target != null) {
                Location targetWhere = target.getLocation();
                // A hunting leap needs the cooldown over, the target within 9 blocks, out of
                // liquid and visible; if launch refuses, the serpent swims toward it instead.
                if (animal.ticks >= nextLeap && where.distanceSquared(targetWhere) <= 81
                        && !LavaHabitat.wet(targetWhere.getBlock()) && animal.mob.hasLineOfSight(target)
                        && launch(where, targetWhere, Leap.HUNT)) return;
                steer(where, targetWhere, 0.32);
            } else if (touch != null) {
                // A show leap needs the board within 8 blocks (64 squared).
                if (animal.ticks >= nextLeap && where.distanceSquared(touch) < 64
                        && launch(where, touch, Leap.SHOW)) return;
                // Slows down once close to the board.
                steer(where, touch, where.distanceSquared(touch) < 16 ? 0.06 : 0.29);
            } else wander(where);
        } else if (animal.mob.isOnGround() || animal.mob.getPathfinder().hasPath()) land(where);
    }

    private void looking(Location where) {
        // The retaliationUntil > 0 check keeps the 0 "no grudge" value from expiring the target
        // immediately.
        if (!valid(target, where) || retaliationUntil > 0 && retaliationUntil <= animal.ticks) {
            target = null;
            retaliationUntil = 0;
        }
        if (target == null && animal.ticks >= nextTarget) {
            // Rescans for prey at most every 10 ticks.
            nextTarget = animal.ticks + 10;
            // Only prey in line of sight is picked, by priority and then by distance.
            target = where.getWorld().getNearbyLivingEntities(where, 32, 19, 32,
                            candidate -> prey(candidate) && valid(candidate, where) && animal.mob.hasLineOfSight(candidate)).stream()
                    .min(Comparator.comparingInt(this::priority).thenComparingDouble(candidate -> where.distanceSquared(candidate.getLocation()))).orElse(null);
        }
        // A board that disappeared forces a fresh board search this same tick.
        if (board != null && animal.owner.boards().serpentBoard(board, where) == null) { board = null; nextBoard = animal.ticks; }
        if (animal.ticks >= nextBoard) {
            board = animal.owner.boards().nearestSerpentBoard(where);
            // Searches again after 100 ticks when a board was found, 20 when none was.
            nextBoard = animal.ticks + (board == null ? 20 : 100);
        }
    }

    private void bite(Location where) {
        if (animal.ticks < nextBite || !valid(target, where) || !animal.mob.hasLineOfSight(target)) return;
        // Reach grows with target width: a target 0.6 wide gives 2.8 blocks, compared squared as
        // 7.84.
        double reach = 2.5 + target.getWidth() * 0.5;
        if (where.distanceSquared(target.getLocation()) > reach * reach) return;
        // One bite per 20 ticks; the jaw animation runs 7 ticks. Damage is the attack attribute,
        // or 5 if the mob has none.
        nextBite = animal.ticks + 20;
        jawUntil = animal.ticks + 7;
        AttributeInstance strength = animal.mob.getAttribute(Attribute.ATTACK_DAMAGE);
        target.damage(strength == null ? 5 : strength.getValue(), animal.mob);
    }

    private static boolean wet(Location where) {
        // Locations in unloaded areas count as dry.
        return LavaHabitat.loaded(where) && LavaHabitat.wet(where.getBlock());
    }

    private boolean fits(Location from, Location to) {
        // Checks the destination footprint, then whether the current bounding box shifted by the
        // move would collide.
        if (!LavaHabitat.footprint(to, animal.mob.getWidth() / 2, animal.mob.getHeight())) return false;
        Vector move = to.toVector().subtract(from.toVector());
        return !animal.mob.wouldCollideUsing(animal.mob.getBoundingBox().shift(move));
    }

    private static double surface(Location where, int depth) {
        // Returns NaN when the start is dry, the liquid column rises more than depth + 1 blocks,
        // or the block above the top liquid block is not empty.
        if (!wet(where)) return Double.NaN;
        Block below = where.getBlock();
        // Climbs block by block, stopping below the world's max height; a start in block 60 with
        // liquid there and air in 61 returns 60.89.
        for (int step = 0; step <= depth && below.getY() + 1 < where.getWorld().getMaxHeight(); step++, below = below.getRelative(0, 1, 0))
            if (!LavaHabitat.wet(below.getRelative(0, 1, 0)))
                return below.getRelative(0, 1, 0).isEmpty() ? below.getY() + 0.89 : Double.NaN;
        return Double.NaN;
    }

    private boolean launch(Location from, Location to, Leap kind) {
        double height = surface(from, 1);
        // A leap can start only from liquid whose surface lies at most 1.07 above the serpent.
        if (!Double.isFinite(height) || height - from.getY() > 1.07 || animal.mob.isLeashed()) return false;
        Vector arc = to.toVector().subtract(from.toVector()).setY(0);
        double distance = arc.length();
        // With the destination almost straight above or below, the serpent's facing direction is
        // used instead.
        if (distance < 0.1) arc = from.getDirection().setY(0);
        if (arc.lengthSquared() < 0.00001) return false;
        arc.normalize();
        // Requires room 0.7 ahead and 1.12 up before launching.
        if (!fits(from, from.clone().add(arc.clone().multiply(0.7)).add(0, 1.12, 0))) return false;
        // Horizontal speed: SHOW (d - 1) / 17 in 0.08 to 0.34, HUNT d / 14 in 0.15 to 0.62, IDLE
        // 0.28; a hunt 7 blocks away gives 0.5. Lift is 1 for HUNT and 0.91 otherwise.
        flight = arc.multiply(kind == Leap.SHOW ? Math.clamp((distance - 1) / 17, 0.08, 0.34)
                        : kind == Leap.HUNT ? Math.clamp(distance / 14, 0.15, 0.62) : 0.28)
                .setY(kind == Leap.HUNT ? 1 : 0.91);
        leap = kind;
        airborne = 0;
        // Show leaps wait 100 to 399 ticks before the next leap, others 64 to 95.
        nextLeap = animal.ticks + (kind == Leap.SHOW ? random.nextInt(100, 400) : random.nextInt(64, 96));
        animal.mob.setGravity(false);
        animal.halt();
        // A 180 degree limit lets the body snap straight onto the arc.
        face(from, flight, 180);
        animal.mob.setVelocity(flight);
        from.getWorld().playSound(from, "alexsmobs:bone_serpent_jump", SoundCategory.HOSTILE, 1, 0.84F);
        return true;
    }

    private boolean fly(Location from, boolean entered) {
        airborne++;
        // The leap ends after 40 ticks, on landing after 5, or after 8 when back in liquid and
        // already falling.
        if (airborne > 40 || airborne > 5 && animal.mob.isOnGround() || airborne > 8 && entered && flight.getY() < 0) return false;
        // Gravity stays off; the arc is simulated instead, with 0.967 horizontal drag and 0.079
        // less lift per tick, so a lift of 1 turns downward on the 13th tick.
        Vector next = flight.clone().multiply(new Vector(0.967, 1, 0.967)).setY(flight.getY() - 0.079);
        // When the arc is blocked, a purely vertical step is tried; if that is blocked too, the
        // leap ends.
        if (!fits(from, from.clone().add(next))) {
            next.setX(0).setZ(0);
            if (!fits(from, from.clone().add(next))) return false;
        }
        animal.mob.setGravity(false);
        animal.mob.setFallDistance(0);
        animal.mob.setVelocity(next);
        flight = next;
        return true;
    }

    private void face(Location from, Vector move, double limit) {
        // Skips turning when horizontal speed is below 0.05 (0.0025 squared).
        if (move.getX() * move.getX() + move.getZ() * move.getZ() < 0.0025) return;
        float yaw = animal.mob.getBodyYaw();
        // IEEEremainder gives the shortest signed turn: body 350 toward 10 gives -340, reduced to
        // +20, then clamped to the limit.
        yaw += (float) Math.clamp(Math.IEEEremainder(from.clone().setDirection(move).getYaw() - yaw, 360), -limit, limit);
        animal.mob.setRotation(yaw, 0);
        animal.mob.setBodyYaw(yaw);
    }

    // Probes up to seven rays fanned around the wanted heading and takes the first one that stays in liquid.
    private void steer(Location from, Location to, double speed) {
        double surfaceY = surface(from, 6);
        // Aim at the target's height when it is in liquid, otherwise just below the surface.
        double targetY = wet(to) ? to.getY() + 0.06 : Double.isFinite(surfaceY) ? surfaceY - 0.46 : from.getY();
        Vector delta = to.toVector().subtract(from.toVector())
                .setY(Math.clamp(targetY - from.getY(), -2, 2));
        Vector best = new Vector();
        if (delta.lengthSquared() > 0.003) {
            delta.normalize().multiply(speed);
            // After scaling to speed, vertical movement stays within -0.18 to 0.2 per tick.
            delta.setY(Math.clamp(delta.getY(), -0.18, 0.2));
            for (int i = 0; i < 7; i++) {
                // Offsets run 0, 1, -1, 2, -2, 3, -3, each step π/5 (36 degrees), covering up to
                // ±108 degrees.
                int side = i == 0 ? 0 : (i + 1) / 2 * (i % 2 == 1 ? 1 : -1);
                Vector ray = delta.clone().rotateAroundY(side * Math.PI / 5);
                // Each ray is tested 2.7 times its length ahead.
                Location probe = from.clone().add(ray.clone().multiply(2.7));
                if (wet(probe) && fits(from, probe)) { best = ray; break; }
            }
        }
        // When no ray works, the serpent drifts toward 0.42 below the surface.
        if (best.lengthSquared() < 0.001 && Double.isFinite(surfaceY)) {
            Vector lift = new Vector(0, Math.clamp((surfaceY - 0.42 - from.getY()) * 0.22, -0.1, 0.12), 0);
            if (wet(from.clone().add(lift)) && fits(from, from.clone().add(lift))) best = lift;
        }
        face(from, best, 14);
        // Blends 27% of the current velocity with 79% of the chosen ray; if that lands outside
        // liquid or collides, the serpent stops dead.
        Vector glide = animal.mob.getVelocity().multiply(0.27).add(best.multiply(0.79));
        Location moved = from.clone().add(glide);
        animal.mob.setVelocity(wet(moved) && fits(from, moved) ? glide : new Vector());
    }

    private void wander(Location where) {
        // A new goal is chosen when there is none, the timer expired, the world changed or the
        // goal is within about 0.71 blocks.
        if (swimGoal == null || animal.ticks >= nextSwim || swimGoal.getWorld() != where.getWorld()
                || where.distanceSquared(swimGoal) < 0.5) {
            // Falls back to the current spot if all 14 random samples are dry or blocked.
            swimGoal = where.clone();
            nextSwim = animal.ticks + random.nextInt(45, 106);
            for (int i = 0; i < 14; i++) {
                Location candidate = where.clone().add(random.nextDouble(-10, 10), random.nextInt(-2, 3), random.nextDouble(-10, 10));
                if (wet(candidate) && fits(where, candidate)) { swimGoal = candidate; break; }
            }
        }
        // An idle leap is rolled every 10 ticks at 1 in 10 once the cooldown is over, only toward
        // a goal more than √6 blocks away.
        if (animal.ticks >= nextLeap && animal.ticks % 10 == 0 && random.nextInt(10) == 0
                && where.distanceSquared(swimGoal) > 6) {
            Vector direction = swimGoal.toVector().subtract(where.toVector()).setY(0).normalize();
            // Needs liquid four blocks ahead in the goal's horizontal direction.
            if (wet(where.clone().add(direction.multiply(4))) && launch(where, swimGoal, Leap.IDLE)) return;
        }
        steer(where, swimGoal, 0.15);
    }

    private void land(Location where) {
        if (animal.ticks < nextPath) return;
        // Pathing is retried at most every 7 ticks.
        nextPath = animal.ticks + 7;
        if (target != null) {
            // Within √5 blocks of a visible target it just stands still.
            if (where.distanceSquared(target.getLocation()) < 5 && animal.mob.hasLineOfSight(target)) { animal.halt(); return; }
            // Chases the target on land only while the target is out of liquid; a successful path
            // clears seeking.
            if (!wet(target.getLocation()) && animal.move(target.getLocation(), 1.08)) { seeking = false; return; }
        }
        if (shore == null || shore.getWorld() != where.getWorld() || animal.ticks >= nextShore) {
            // The shore is searched again every 40 ticks.
            nextShore = animal.ticks + 40;
            shore = findShore(where);
            seeking = shore != null;
        }
        if (shore == null) return;
        // Within 2 blocks the serpent is pushed straight at 0.27 instead of pathfinding, and only
        // when the push does not collide.
        if (where.distanceSquared(shore) < 4) {
            Vector push = shore.toVector().subtract(where.toVector()).setY(0);
            if (push.lengthSquared() > 0.02) {
                push.normalize().multiply(0.27);
                face(where, push, 65);
                if (fits(where, where.clone().add(push))) {
                    animal.halt();
                    animal.mob.setVelocity(push);
                }
            }
        } else if (!animal.move(shore, 1)) {
            // The direct path failed: try standing spots two blocks to each side of the shore that are closer.
            for (int[] side : new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
                Location cardinal = Herd.standPosition(shore.clone().add(side[0], 0, side[1]), 2);
                // A side spot is used only if it is at least 0.15 closer (squared) than the shore
                // itself.
                if (cardinal != null && cardinal.distanceSquared(where) + 0.15 < shore.distanceSquared(where)
                        && animal.move(cardinal, 1)) return;
            }
        }
    }

    private Location findShore(Location where) {
        World world = where.getWorld();
        // Rings of radius 1, 3, ..., 13 are searched outward, so any hit in an inner ring beats
        // all outer ones.
        for (int ring = 1; ring <= 13; ring += 2) {
            Location closest = null;
            double distance = Double.MAX_VALUE;
            int samples = ring == 1 ? 8 : 16;
            for (int i = 0; i < samples; i++) {
                double angle = i * Math.PI * 2 / samples;
                Location sample = new Location(world, Math.floor(where.getX() + ring * Math.cos(angle)) + 0.5,
                        where.getBlockY() + 0.25, Math.floor(where.getZ() + ring * Math.sin(angle)) + 0.5);
                // Vertical offsets alternate outward from 0 up to ±3; a sample stops at its first
                // offset that is wet, fits and beats the ring's best so far.
                for (int dy : new int[]{0, -1, 1, -2, 2, -3, 3}) {
                    Location candidate = sample.clone().add(0, dy, 0);
                    double score = candidate.distanceSquared(where);
                    if (wet(candidate) && fits(where, candidate) && score < distance) { closest = candidate; distance = score; break; }
                }
            }
            if (closest != null) return closest;
        }
        return null;
    }

    void follow(Location head, boolean client) {
        // Links are placed only on even ticks.
        if ((animal.ticks & 1) != 0) return;
        // If the head jumped more than 4 blocks or changed world, remembered positions are dropped
        // so the chain is re-laid straight.
        if (lastHead == null || lastHead.getWorld() != head.getWorld() || lastHead.distanceSquared(head) > 16) {
            for (Link link : chain) link.at = null;
        }
        lastHead = head.clone();
        Location previous = head;
        Location pitchLook = head.clone();
        pitchLook.setYaw(animal.mob.getBodyYaw());
        pitchLook.setPitch((float) Math.toDegrees(pitch));
        // The first link trails opposite the head's body yaw and smoothed pitch.
        Vector follow = pitchLook.getDirection();
        for (int i = 0; i < chain.length; i++) {
            Link link = chain[i];
            Vector preferred = follow.clone().multiply(-1);
            if (link.at != null) {
                Vector memory = link.at.toVector().subtract(previous.toVector());
                // A remembered position pulls 83% of the direction, unless it points almost
                // opposite the straight-back direction (dot at most -0.35).
                if (memory.lengthSquared() > 0.005 && memory.normalize().dot(preferred) > -0.35)
                    preferred.multiply(0.17).add(memory.multiply(0.83)).normalize();
            }
            // Gaps are 1.03 behind the head, 0.94 between mid links and 0.89 before the tail.
            double spacing = i == 0 ? 1.03 : link.tail ? 0.89 : 0.94;
            double scale = link.tail ? 1.18 : 1.64;
            Location at = placeLink(previous, preferred, spacing, scale);
            // A link that cannot be placed cuts the chain: it and every link after it are
            // discarded for this pass.
            if (at == null) { discardFrom(i); return; }
            // Each link's direction toward its predecessor becomes the base for the next link.
            follow = previous.toVector().subtract(at.toVector()).normalize();
            at.setDirection(follow);
            link.at = at;
            syncBox(link, at, scale, i);
            // Rigs are drawn only in client mode; otherwise any drawn rig is closed.
            if (client) {
                link.rig.drawSerpentPart(animal, at.clone(), i, link.tail);
            } else if (link.rig.drawn()) {
                link.rig.close();
            }
            previous = at;
        }
    }

    private Location placeLink(Location previous, Vector direction,
                               double spacing, double scale) {
        // Tries full spacing at heights 0, +0.4 and +0.75, then 65% spacing at height 0; the first
        // clear spot wins. A mid link's box is 0.492 half-wide and 1.148 tall.
        for (int probe = 0; probe < 4; probe++) {
            double distance = probe == 3 ? spacing * 0.65 : spacing;
            Location at = previous.clone()
                    .add(direction.clone().multiply(distance))
                    .add(0, probe == 1 ? 0.4 : probe == 2 ? 0.75 : 0, 0);
            double half = 0.30 * scale;
            double height = 0.70 * scale;
            if (!LavaHabitat.footprint(at, half, height)) continue;
            double x = at.getX(), y = at.getY(), z = at.getZ();
            if (!animal.mob.wouldCollideUsing(new BoundingBox(x - half, y, z - half,
                    x + half, y + height, z + half))) return at;
        }
        return null;
    }

    // Keeps the link's hitbox at its position, respawning it at most every 10 ticks, and mirrors the head's health on it.
    private void syncBox(Link link, Location at, double scale, int index) {
        // A dead hitbox or one left in another world is removed so it can be respawned.
        if (link.box != null && (!link.box.isValid() || link.box.getWorld() != at.getWorld())) { animal.owner.removePart(link.box); link.box = null; }
        if (link.box == null) {
            if (animal.ticks >= link.retry) {
                link.retry = animal.ticks + 10;
                link.box = animal.owner.partAt(animal, at, scale, index);
            }
            return;
        }
        if (link.box.getLocation().distanceSquared(at) > 0.0001) link.box.teleport(at);
        if (link.box.getFireTicks() > 0) link.box.setFireTicks(0);
        // The box takes the head's health capped at its own maximum; no update is made when that
        // is 0.
        double health = Math.min(animal.mob.getHealth(), link.box.getAttribute(Attribute.MAX_HEALTH).getValue());
        if (health > 0 && link.box.getHealth() != health) link.box.setHealth(health);
    }

    /**
     * Clears position, rig and hitbox for each link from first to the end of the chain.
     */
    private void discardFrom(int first) {
        for (int i = first; i < chain.length; i++) {
            Link link = chain[i];
            link.at = null;
            link.rig.close();
            if (link.box != null) { animal.owner.removePart(link.box); link.box = null; }
        }
    }

    /**
     * Releases every link.
     */
    void close() {
        discardFrom(0);
    }
}
