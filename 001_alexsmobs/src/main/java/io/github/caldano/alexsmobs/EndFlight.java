/*
 * Static placement and movement helpers shared by the flying and walking mobs; they keep no state
 * and read the world afresh on every call. loaded, air and fit decide whether a point is loaded,
 * open and collision-free for an entity's box. floor and land find standable ground, and spawn
 * combines these checks per species. move advances a mob towards a goal by teleporting it one
 * clamped step per call, turning it gradually, and drift picks a random open point nearby that
 * callers use as a wander goal.
 */
package io.github.caldano.alexsmobs;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

final class EndFlight {
    private EndFlight() {
    }

    /** Whether every chunk within the radius is loaded and the location lies inside the height range and border. */
    static boolean loaded(Location location, double radius) {
        World world = location.getWorld();
        if (location.getY() < world.getMinHeight() - 61 || location.getY() >= world.getMaxHeight() - 2 || !world.getWorldBorder().isInside(location)) {
            return false;
        }
        // Coordinates are floored before the shift by 4 so negative positions map to the right
        // chunk: x=31.5 with radius 1 checks chunks floor(30.5)>>4=1 through floor(32.5)>>4=2, and
        // x=-0.5 gives chunk -1, not 0.
        for (int x = (int) Math.floor(location.getX() - radius) >> 4; x <= (int) Math.floor(location.getX() + radius) >> 4; x++) {
            for (int z = (int) Math.floor(location.getZ() - radius) >> 4; z <= (int) Math.floor(location.getZ() + radius) >> 4; z++) {
                if (!world.isChunkLoaded(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A block counts as open only when it is passable, not liquid and not reported wet by
     * LavaHabitat.wet; floor, land, spawn and drift all build on this test.
     */
    static boolean air(Block block) {
        return block.isPassable() && !LavaHabitat.wet(block) && !block.isLiquid();
    }

    /**
     * The entity's current box is shifted by the displacement to the target, so the collision test
     * runs at the destination; the loaded radius is half the wider horizontal side plus 0.05, e.g.
     * a 0.9-wide box needs chunks loaded 0.5 around the target.
     */
    static boolean fit(Entity entity, Location to) {
        if (entity.getWorld() != to.getWorld()) {
            return false;
        }
        BoundingBox box = entity.getBoundingBox();
        if (!loaded(to, Math.max(box.getWidthX(), box.getWidthZ()) * 0.5 + 0.05)) {
            return false;
        }
        return !entity.wouldCollideUsing(box.shift(to.toVector().subtract(entity.getLocation().toVector())));
    }

    /**
     * Scans straight down from one block below the origin, capped at three below the build limit,
     * and returns the top centre of the first solid, occluding block with two open blocks above
     * it; any other non-open block met first ends the search with null. Example: origin y=70,
     * blocks 69 and 68 open, stone at 67 gives y=68.
     */
    static Location floor(Location origin) {
        if (!loaded(origin, 0)) {
            return null;
        }
        World world = origin.getWorld();
        int x = origin.getBlockX();
        int z = origin.getBlockZ();
        for (int y = Math.min(world.getMaxHeight() - 3, origin.getBlockY() - 1); y >= world.getMinHeight(); y--) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType().isSolid() && block.getType().isOccluding() && air(block.getRelative(0, 1, 0)) && air(block.getRelative(0, 2, 0))) {
                return new Location(world, x + 0.5, y + 1, z + 0.5);
            }
            if (!air(block)) {
                return null;
            }
        }
        return null;
    }

    /**
     * A standable spot needs the feet and head blocks open and a solid, occluding block under the
     * feet; positions at or below the minimum height are rejected before the block below is read.
     */
    static boolean land(Location location) {
        if (!loaded(location, 0.35) || location.getY() <= location.getWorld().getMinHeight()) {
            return false;
        }
        Block feet = location.getBlock();
        Block ground = feet.getRelative(0, -1, 0);
        return ground.getType().isSolid() && ground.getType().isOccluding() && air(feet) && air(feet.getRelative(0, 1, 0));
    }

    /**
     * Spawning is allowed only in the End at y 8 or higher; cosmic cod need one open block,
     * spectres a 3x3 grid of two-block-tall open columns 1.48 apart, and all other species a
     * standable spot with four open corner columns.
     */
    static boolean spawn(Species species, Location location) {
        if (location.getWorld().getEnvironment() != World.Environment.THE_END || location.getY() < 8 || !loaded(location, 0.9)) {
            return false;
        }
        if (species == Species.COSMIC_COD) {
            return air(location.getBlock());
        }
        if (species == Species.SPECTRE) {
            if (!loaded(location, 1.58)) {
                return false;
            }
            for (double x : new double[]{-1.48, 0, 1.48}) {
                for (double z : new double[]{-1.48, 0, 1.48}) {
                    Block column = location.clone().add(x, 0, z).getBlock();
                    if (!EndFlight.air(column) || !EndFlight.air(column.getRelative(0, 1, 0))) {
                        return false;
                    }
                }
            }
            return true;
        }
        if (!land(location)) {
            return false;
        }
        // Half-width of the corner probes: 0.88 for cosmaw, 0.46 for endergrade and 0.42 for any
        // other species.
        double footprint = species == Species.COSMAW ? 0.88 : species == Species.ENDERGRADE ? 0.46 : 0.42;
        for (double x : new double[]{-footprint, footprint}) {
            for (double z : new double[]{-footprint, footprint}) {
                Block column = location.clone().add(x, 0, z).getBlock();
                if (!air(column) || !air(column.getRelative(0, 1, 0))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same step with every resulting location accepted.
     */
    static boolean move(AnimalBrain brain, Location from, Location goal, double horizontal, double vertical) {
        return move(brain, from, goal, horizontal, vertical, value -> true);
    }

    /**
     * Returns false, without moving, when the goal is in another world, already within about 0.055
     * blocks, or no step fits; callers use false to drop their goal.
     */
    static boolean move(AnimalBrain brain, Location from, Location goal, double horizontal, double vertical, Predicate<Location> acceptable) {
        if (from.getWorld() != goal.getWorld()) {
            return false;
        }
        Vector delta = goal.toVector().subtract(from.toVector());
        if (delta.lengthSquared() < 0.003) {
            return false;
        }
        // The full 3D step is capped to horizontal length before Y is clamped on its own; e.g.
        // delta (3,2,4) with horizontal 0.2 becomes about (0.111,0.074,0.149), and vertical 0.05
        // then cuts Y to 0.05.
        if (delta.lengthSquared() > horizontal * horizontal) {
            delta.normalize().multiply(horizontal);
        }
        delta.setY(Math.clamp(delta.getY(), -vertical, vertical));
        Location next = from.clone().add(delta);
        // Turn at most 18 degrees per step towards the direction of travel.
        float direction = delta.getX() * delta.getX() + delta.getZ() * delta.getZ() < 0.000016
                ? brain.mob.getBodyYaw()
                : (float) Math.toDegrees(Math.atan2(-delta.getX(), delta.getZ()));
        // IEEEremainder wraps the difference into -180..180 so the mob turns the short way: body
        // yaw 170 towards -170 gives -340, wrapped to 20, clamped to 18, so the new yaw is 188.
        float wrapped = direction - brain.mob.getBodyYaw();
        wrapped = (float) Math.IEEEremainder(wrapped, 360);
        next.setYaw(brain.mob.getBodyYaw() + Math.clamp(wrapped, -18, 18));
        next.setPitch(0);
        // If the full step is blocked or rejected, a purely vertical step from the start is tried,
        // but only when its size is at least 0.025.
        if (!fit(brain.mob, next) || !acceptable.test(next)) {
            next.set(from.getX(), from.getY() + delta.getY(), from.getZ());
            if (Math.abs(delta.getY()) < 0.025 || !fit(brain.mob, next) || !acceptable.test(next)) {
                return false;
            }
        }
        // Velocity and fall distance are cleared so the teleported step carries no leftover motion
        // and does not add to a fall.
        brain.mob.setVelocity(new Vector());
        brain.mob.setFallDistance(0);
        if (!brain.mob.teleport(next)) {
            return false;
        }
        brain.mob.setBodyYaw(next.getYaw());
        return true;
    }

    /**
     * Tries seven random offsets within plus or minus horizontal sideways and between downward and
     * upward vertically; a candidate must be more than three blocks above the minimum height, fit
     * the mob and sit in an open block. If none qualifies, a copy of the origin is returned, so
     * the result is never null.
     */
    static Location drift(AnimalBrain brain, Location origin, int horizontal, double downward, double upward) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < 7; attempt++) {
            Location candidate = origin.clone().add(random.nextDouble(-horizontal, horizontal),
                    random.nextDouble(downward, upward), random.nextDouble(-horizontal, horizontal));
            if (candidate.getY() > origin.getWorld().getMinHeight() + 3
                    && fit(brain.mob, candidate) && air(candidate.getBlock())) {
                return candidate;
            }
        }
        return origin.clone();
    }
}
